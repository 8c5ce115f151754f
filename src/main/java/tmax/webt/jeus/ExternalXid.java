package tmax.webt.jeus;

/**
 * A stored state: the format id carries the value, the first four bytes of the global
 * transaction id the state (big-endian).
 */
public class ExternalXid
{
    private final int formatId;
    private final byte[] gtrid;

    public ExternalXid(int value, int state)
    {
        this.formatId = value;
        this.gtrid = new byte[] {(byte) (state >> 24), (byte) (state >> 16), (byte) (state >> 8), (byte) state};
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return gtrid;
    }
}
