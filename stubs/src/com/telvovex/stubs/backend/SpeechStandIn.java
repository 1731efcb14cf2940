// Part of the backend stand-in (see BackendServer): plain stand-ins for speech recognition and summarising.
// Recognition cuts the uploaded audio into segments of up to ten seconds (a WAV file's own length and PCM
// levels; other formats by the duration the app declared), leaves silent stretches out and gives the segments
// in turn to the number of speakers asked for; each segment's text states its time span and level. The
// summary is derived from that transcript and the chosen template: its name titles the summary, the
// speakers' shares are the key points, and the template prompt's list items become the action items.
package com.telvovex.stubs.backend;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SpeechStandIn {
    private static final double WINDOW_SECONDS = 10.0;
    private static final double SILENCE_DBFS = -55.0;

    private SpeechStandIn() {
    }

    static final class Segment {
        double begin;
        double end;
        String speaker;
        String text;
    }

    static final class Transcript {
        double seconds;
        final List<Segment> segments = new ArrayList<>();

        String fullText() {
            StringBuilder text = new StringBuilder();
            for (Segment segment : segments) {
                if (text.length() > 0) text.append('\n');
                text.append(segment.text);
            }
            return text.toString();
        }

        Map<String, Object> toJson() {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Segment segment : segments) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("begin_time", segment.begin);
                item.put("end_time", segment.end);
                item.put("speaker", segment.speaker);
                item.put("text", segment.text);
                item.put("emotion", "neutral");
                list.add(item);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("fullText", fullText());
            result.put("segments", list);
            return result;
        }
    }

    static Transcript recognize(byte[] audio, Integer declaredSeconds, int speakers, String language, List<String> hotwords) {
        boolean english = language != null && language.toLowerCase(Locale.ROOT).startsWith("en");
        Transcript transcript = new Transcript();
        Wav wav = Wav.parse(audio);
        if (wav != null) {
            transcript.seconds = wav.seconds();
        } else if (declaredSeconds != null && declaredSeconds > 0) {
            transcript.seconds = declaredSeconds;
        } else {
            transcript.seconds = audio.length / 16_000.0; // 128 kbit/s
        }
        int windows = (int) Math.ceil(transcript.seconds / WINDOW_SECONDS);
        for (int i = 0; i < windows; i++) {
            double begin = i * WINDOW_SECONDS;
            double end = Math.min(transcript.seconds, begin + WINDOW_SECONDS);
            Double level = wav == null ? null : wav.levelDbfs(begin, end);
            if (level != null && level < SILENCE_DBFS) continue;
            Segment segment = new Segment();
            int number = transcript.segments.size() + 1;
            segment.begin = begin;
            segment.end = end;
            segment.speaker = "SPEAKER_" + (transcript.segments.size() % Math.max(1, speakers));
            String span = clock(begin) + "–" + clock(end);
            segment.text = english
                    ? "Segment " + number + " (" + span + ")" + (level == null ? "" : String.format(Locale.US, ", average level %.0f dBFS", level))
                    : "发言片段 " + number + "（" + span + "）" + (level == null ? "" : String.format(Locale.US, "，平均电平 %.0f dBFS", level));
            if (number == 1 && !hotwords.isEmpty()) {
                segment.text += (english ? "; hot words: " : "；热词：") + String.join(english ? ", " : "、",
                        hotwords.subList(0, Math.min(5, hotwords.size())));
            }
            transcript.segments.add(segment);
        }
        return transcript;
    }

    /** The summary JSON the app renders, or null when the transcript holds no speech. */
    static Map<String, Object> summarize(Transcript transcript, String fileName, String templateName, String prompt) {
        if (transcript.segments.isEmpty()) return null;
        Map<String, double[]> shares = new LinkedHashMap<>();
        for (Segment segment : transcript.segments) {
            double[] share = shares.computeIfAbsent(segment.speaker, key -> new double[2]);
            share[0] += 1;
            share[1] += segment.end - segment.begin;
        }
        List<String> keyPoints = new ArrayList<>();
        int index = 1;
        for (double[] share : shares.values()) {
            keyPoints.add(String.format(Locale.US, "发言者%d：%d 段，共 %s", index++, (int) share[0], clock(share[1])));
        }
        List<String> actionItems = new ArrayList<>();
        for (String line : prompt.split("\n")) {
            String item = line.trim().replaceFirst("^([-*•]|\\d+[.、])\\s*", "");
            if (!item.equals(line.trim()) && !item.isEmpty()) actionItems.add("按“" + item + "”整理本次录音");
        }
        String base = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("title", templateName + "：" + base);
        summary.put("summary", String.format(Locale.US, "【%s】%d 位发言者，%d 段发言，时长 %s。%s", templateName,
                shares.size(), transcript.segments.size(), clock(transcript.seconds), transcript.segments.get(0).text));
        summary.put("key_points", keyPoints);
        summary.put("action_items", actionItems);
        return summary;
    }

    static String clock(double seconds) {
        long whole = Math.round(seconds);
        return String.format(Locale.US, "%02d:%02d", whole / 60, whole % 60);
    }

    /** A RIFF/WAVE file: its format block and where its samples lie. */
    private static final class Wav {
        int format;
        int channels;
        int sampleRate;
        int byteRate;
        int bits;
        int dataOffset;
        int dataLength;
        byte[] bytes;

        static Wav parse(byte[] bytes) {
            if (bytes.length < 12 || !ascii(bytes, 0, "RIFF") || !ascii(bytes, 8, "WAVE")) return null;
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            Wav wav = new Wav();
            wav.bytes = bytes;
            int offset = 12;
            while (offset + 8 <= bytes.length) {
                int size = buffer.getInt(offset + 4);
                if (ascii(bytes, offset, "fmt ") && offset + 24 <= bytes.length) {
                    wav.format = buffer.getShort(offset + 8);
                    wav.channels = buffer.getShort(offset + 10);
                    wav.sampleRate = buffer.getInt(offset + 12);
                    wav.byteRate = buffer.getInt(offset + 16);
                    wav.bits = buffer.getShort(offset + 22);
                } else if (ascii(bytes, offset, "data")) {
                    wav.dataOffset = offset + 8;
                    wav.dataLength = Math.max(0, Math.min(size, bytes.length - wav.dataOffset));
                    break;
                }
                if (size < 0) return null;
                offset += 8 + size + (size & 1);
            }
            return wav.byteRate > 0 && wav.dataOffset > 0 ? wav : null;
        }

        double seconds() {
            return (double) dataLength / byteRate;
        }

        /** Root-mean-square level of the span in dBFS, for 16-bit PCM; null for other encodings. */
        Double levelDbfs(double begin, double end) {
            if (format != 1 || bits != 16) return null;
            int frame = channels * 2;
            int from = dataOffset + (int) (begin * sampleRate) * frame;
            int to = Math.min(dataOffset + dataLength, dataOffset + (int) (end * sampleRate) * frame);
            ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
            double sum = 0;
            long count = 0;
            for (int at = from; at + 1 < to; at += 2) {
                double sample = buffer.getShort(at) / 32768.0;
                sum += sample * sample;
                count++;
            }
            if (count == 0 || sum == 0) return -96.0;
            return 20 * Math.log10(Math.sqrt(sum / count));
        }

        private static boolean ascii(byte[] bytes, int offset, String text) {
            for (int i = 0; i < 4; i++) {
                if (bytes[offset + i] != text.charAt(i)) return false;
            }
            return true;
        }
    }
}
