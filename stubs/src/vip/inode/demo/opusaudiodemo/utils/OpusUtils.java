// Stand-in for vip.inode.demo.opusaudiodemo.utils.OpusUtils (a JNI Opus decoder): the called members,
// handing on to Concentus, a pure-Java Opus decoder.
package vip.inode.demo.opusaudiodemo.utils;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class OpusUtils {
    /** Opus' "invalid argument" / "internal error" codes, returned as the native decoder does. */
    private static final int OPUS_BAD_ARG = -1;
    private static final int OPUS_INTERNAL_ERROR = -3;

    public static final OpusUtils instant = new OpusUtils();

    private final Map<Long, OpusDecoder> decoders = new ConcurrentHashMap<>();
    private final Map<Long, Integer> channels = new ConcurrentHashMap<>();
    private final AtomicLong nextHandle = new AtomicLong(1);

    /** A decoder for [sampleRateInHz] and [channelConfig] channels; 0 when Opus refuses them. */
    public long createDecoder(int sampleRateInHz, int channelConfig) {
        try {
            OpusDecoder decoder = new OpusDecoder(sampleRateInHz, channelConfig);
            long handle = nextHandle.getAndIncrement();
            decoders.put(handle, decoder);
            channels.put(handle, channelConfig);
            return handle;
        } catch (OpusException e) {
            return 0;
        }
    }

    /** Decodes one Opus packet into [lin]; returns samples per channel, or a negative Opus error. */
    public int decode(long handle, byte[] encoded, short[] lin) {
        OpusDecoder decoder = decoders.get(handle);
        if (decoder == null || encoded == null || lin == null) {
            return OPUS_BAD_ARG;
        }
        try {
            return decoder.decode(encoded, 0, encoded.length, lin, 0, lin.length / channels.get(handle), false);
        } catch (OpusException | RuntimeException e) {
            return OPUS_INTERNAL_ERROR;
        }
    }

    public void destroyDecoder(long handle) {
        decoders.remove(handle);
        channels.remove(handle);
    }
}
