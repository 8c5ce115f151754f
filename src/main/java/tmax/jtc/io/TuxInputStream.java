/*
 * Turns the byte stream of a link into TuxBuffer messages, one per read call: a fixed-size header,
 * then exactly the body length that header gives, inflated when the header marks it compressed.
 * When logging is on, the raw packet, still in its compressed form, is dumped to the JTC log.
 */
package tmax.jtc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/**
 * Reads the messages that a TuxTransceiver wrote.
 */
public class TuxInputStream
{
    private final String localDomainName;
    private final DataInputStream in;
    private final int logging;
    private final int loggingStart;
    private final int loggingEnd;
    private final Journal logger = WebtLogger.getLogger("$JTCLOG$");

    public TuxInputStream(String localDomainName, InputStream in, int logging, int loggingStart, int loggingEnd)
    {
        this.localDomainName = localDomainName;
        this.in = new DataInputStream(in);
        this.logging = logging;
        this.loggingStart = loggingStart;
        this.loggingEnd = loggingEnd;
    }

    /**
     * Gives null at the end of the stream.
     */
    public TuxBuffer read() throws IOException
    {
        byte[] head = new byte[TuxHeader.SIZE];
        // The first byte is read alone so that an end of stream between messages gives null, while
        // an end inside a message makes readFully throw EOFException.
        int first = in.read();
        if (first < 0) {
            return null;
        }
        head[0] = (byte) first;
        in.readFully(head, 1, head.length - 1);
        // The header is parsed from a copy of its bytes, and head itself is kept for the dump.
        TuxHeader header = TuxHeader.read(new DataInputStream(new ByteArrayInputStream(head)));
        byte[] body = new byte[header.bodyLength];
        in.readFully(body);
        if (logging != 0) {
            byte[] packet = new byte[head.length + body.length];
            System.arraycopy(head, 0, packet, 0, head.length);
            System.arraycopy(body, 0, packet, head.length, body.length);
            Tux.dump(logger, localDomainName + " receive " + header, packet, logging, loggingStart, loggingEnd);
        }
        return new TuxBuffer(header, header.compressed ? inflate(body) : body);
    }

    private static byte[] inflate(byte[] body) throws IOException
    {
        Inflater inflater = new Inflater();
        inflater.setInput(body);
        // Twice the compressed size is only a starting capacity; the output stream grows as
        // needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.length * 2);
        byte[] chunk = new byte[4096];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(chunk);
                // No output while the inflater needs more input or a dictionary means the body
                // stops before its compressed data ends; without this check the loop would never
                // finish.
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new EOFException("truncated compressed body");
                }
                out.write(chunk, 0, n);
            }
        } catch (DataFormatException e) {
            throw new IOException("invalid compressed body", e);
        } finally {
            // end releases the inflater's native memory on every path, errors included.
            inflater.end();
        }
        return out.toByteArray();
    }
}
