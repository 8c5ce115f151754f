/*
 * Frames each outgoing message as header plus body, deflating bodies above the threshold, and
 * writes the whole packet to the link's output stream in one go. The compressed flag and the final
 * body length are set on the buffer's own header before it is serialized, which is how
 * TuxInputStream at the other end knows how much to read and whether to inflate.
 */
package tmax.jtc.io;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

import tmax.common.util.logging.Journal;
import tmax.webt.WebtException;
import tmax.webt.io.WebtLogger;

/**
 * Writes messages to a link: the header, then the body, deflated when it is larger than the
 * compress threshold (0: never).
 */
public class TuxTransceiver
{
    private final OutputStream out;
    private final int compressThreshold;
    private final int logging;
    private final int loggingStart;
    private final int loggingEnd;
    private final Journal logger = WebtLogger.getLogger("$JTCLOG$");

    public TuxTransceiver(OutputStream out, int compressThreshold, int logging, int loggingStart, int loggingEnd)
    {
        this.out = out;
        this.compressThreshold = compressThreshold;
        this.logging = logging;
        this.loggingStart = loggingStart;
        this.loggingEnd = loggingEnd;
    }

    /**
     * A link that cannot be written gives TP error 28.
     */
    public synchronized void sendOnly(TuxBuffer buffer)
    {
        // The packet is built in memory and written inside this synchronized method, so packets
        // from threads sending at the same time do not interleave on the stream.
        try {
            byte[] body = buffer.getBody();
            TuxHeader header = buffer.getHeader();
            // The test is strictly greater: with threshold 1024, a 1024-byte body goes as it is
            // and a 1025-byte body is deflated.
            header.compressed = compressThreshold > 0 && body.length > compressThreshold;
            if (header.compressed) {
                body = deflate(body);
            }
            header.bodyLength = body.length;
            ByteArrayOutputStream packet = new ByteArrayOutputStream(TuxHeader.SIZE + body.length);
            DataOutputStream data = new DataOutputStream(packet);
            header.write(data);
            data.write(body);
            Tux.dump(logger, "send " + header, packet.toByteArray(), logging, loggingStart, loggingEnd);
            packet.writeTo(out);
            out.flush();
        } catch (IOException e) {
            throw new WebtException(28, "fail to send " + buffer.getHeader(), e);
        }
    }

    private static byte[] deflate(byte[] body)
    {
        Deflater deflater = new Deflater();
        deflater.setInput(body);
        // finish is called before the loop, so deflate keeps producing output until all input is
        // compressed and finished turns true.
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length);
        byte[] chunk = new byte[4096];
        while (!deflater.finished()) {
            out.write(chunk, 0, deflater.deflate(chunk));
        }
        // end frees the deflater's native memory.
        deflater.end();
        return out.toByteArray();
    }
}
