// Plain stand-in for Audio.AudioProcessingManager (a native audio engine: MP3 codec and 16 kHz
// processing): the called members, enough for the device library to run. MP3 chunks pass through
// unchanged; only a 16 kHz WAV file yields PCM.
package Audio;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

public class AudioProcessingManager {
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public void createAndInitState(Context context) {
        pending.reset();
    }

    public void releaseState() {
        pending.reset();
    }

    public void cleanTempFiles() {
    }

    /** PCM of a 16 kHz WAV file (its data chunk); null for anything else. */
    public byte[] AudioTransFileMp3to16kByte(String filePath) {
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(new File(filePath).toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (b.limit() < 44 || b.getInt(0) != 0x46464952 || b.getInt(24) != 16000) {
                return null;
            }
            int at = 12;
            while (at + 8 <= b.limit()) {
                int size = b.getInt(at + 4);
                if (b.getInt(at) == 0x61746164) {
                    return Arrays.copyOfRange(b.array(), at + 8, Math.min(b.limit(), at + 8 + size));
                }
                at += 8 + size;
            }
            return null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Live recording tail: nothing is fed to this stand-in, so nothing is written. */
    public void AudioProcessLastByte16kWavtoMp3(String path) {
    }

    public void AudioProcessByteMp3toMp3(byte[] chunk) {
        pending.write(chunk, 0, chunk.length);
    }

    /** Writes the MP3 chunks received so far to [path]. */
    public void AudioProcessLastByteMp3toMp3(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            pending.writeTo(out);
        } catch (IOException e) {
            // the caller reports processing as done either way
        }
        pending.reset();
    }
}
