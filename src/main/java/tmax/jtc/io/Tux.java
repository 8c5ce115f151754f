package tmax.jtc.io;

import tmax.common.util.logging.Journal;
import tmax.webt.util.WebtProperties;

public class Tux
{
    public static final int SESSION_START = 16;

    /** Message type names by number. */
    public static final String[] msg = {
        "UNDEFINED", "CALL", "REPLY", "FAIL", "UNDEFINED", "CONV_SEND", "CONV_RECV", "PREPARE",
        "READY", "COMMIT", "DONE", "UNDEFINED", "ROLLBACK", "UNDEFINED", "KEEPALIVE", "KEEPALIVE_REPLY",
        "SESSION_START"
    };

    /**
     * Writes the bytes from start up to end of a packet to the journal, as hex lines of 16 bytes
     * or as a string.
     */
    static void dump(Journal logger, String title, byte[] packet, int logging, int start, int end)
    {
        int from = Math.min(start, packet.length);
        int to = Math.min(end, packet.length);
        if (logging == WebtProperties.PACKET_LOGGING_NONE || from >= to) {
            return;
        }
        StringBuffer buf = new StringBuffer(title).append(" [").append(from).append(',').append(to).append(')');
        if (logging == WebtProperties.PACKET_LOGGING_STRING) {
            buf.append('\n').append(new String(packet, from, to - from));
        } else {
            for (int i = from; i < to; i++) {
                if ((i - from) % 16 == 0) {
                    buf.append('\n').append(String.format("%08x:", i));
                }
                buf.append(String.format(" %02x", packet[i] & 0xFF));
            }
        }
        logger.directLog(buf.toString());
    }
}
