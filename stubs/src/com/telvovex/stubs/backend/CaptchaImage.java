// Part of the backend stand-in (see BackendServer): draws a captcha's digits into a small PNG (seven-segment
// digits with noise, greyscale), encoded by hand so that no font or desktop toolkit is needed.
package com.telvovex.stubs.backend;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class CaptchaImage {
    private static final int WIDTH = 120;
    private static final int HEIGHT = 40;
    /** Segments a..g of each digit, as bits 0..6. */
    private static final int[] SEGMENTS = {0x3f, 0x06, 0x5b, 0x4f, 0x66, 0x6d, 0x7d, 0x07, 0x7f, 0x6f};

    private CaptchaImage() {
    }

    static byte[] png(String digits, Random random) {
        int[][] pixels = new int[HEIGHT][WIDTH];
        for (int y = 0; y < HEIGHT; y++) {
            for (int x = 0; x < WIDTH; x++) pixels[y][x] = 230 + random.nextInt(26);
        }
        for (int i = 0; i < digits.length(); i++) {
            int left = 10 + i * 27 + random.nextInt(4);
            int top = 6 + random.nextInt(4);
            int mask = SEGMENTS[digits.charAt(i) - '0'];
            int ink = random.nextInt(80);
            // a top, b top-right, c bottom-right, d bottom, e bottom-left, f top-left, g middle
            if ((mask & 1) != 0) fill(pixels, left, top, 16, 3, ink);
            if ((mask & 2) != 0) fill(pixels, left + 14, top, 3, 14, ink);
            if ((mask & 4) != 0) fill(pixels, left + 14, top + 13, 3, 14, ink);
            if ((mask & 8) != 0) fill(pixels, left, top + 24, 16, 3, ink);
            if ((mask & 16) != 0) fill(pixels, left, top + 13, 3, 14, ink);
            if ((mask & 32) != 0) fill(pixels, left, top, 3, 14, ink);
            if ((mask & 64) != 0) fill(pixels, left, top + 12, 16, 3, ink);
        }
        for (int n = 0; n < 3; n++) {
            int y = 5 + random.nextInt(HEIGHT - 10);
            for (int x = 0; x < WIDTH; x++) pixels[Math.floorMod(y + x / 12 - 4, HEIGHT)][x] = 120;
        }
        return encode(pixels);
    }

    private static void fill(int[][] pixels, int left, int top, int width, int height, int ink) {
        for (int y = top; y < Math.min(HEIGHT, top + height); y++) {
            for (int x = left; x < Math.min(WIDTH, left + width); x++) pixels[y][x] = ink;
        }
    }

    private static byte[] encode(int[][] pixels) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
                for (int[] row : pixels) {
                    deflate.write(0);
                    for (int value : row) deflate.write(value);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] header = new byte[13];
            putInt(header, 0, WIDTH);
            putInt(header, 4, HEIGHT);
            header[8] = 8; // bit depth; colour type 0 (greyscale), no interlace
            chunk(png, "IHDR", header);
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (java.io.IOException error) {
            throw new IllegalStateException(error);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] length = new byte[4];
        putInt(length, 0, data.length);
        out.writeBytes(length);
        byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
        out.writeBytes(typeBytes);
        out.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(typeBytes);
        crc.update(data);
        byte[] sum = new byte[4];
        putInt(sum, 0, (int) crc.getValue());
        out.writeBytes(sum);
    }

    private static void putInt(byte[] target, int offset, int value) {
        target[offset] = (byte) (value >>> 24);
        target[offset + 1] = (byte) (value >>> 16);
        target[offset + 2] = (byte) (value >>> 8);
        target[offset + 3] = (byte) value;
    }
}
