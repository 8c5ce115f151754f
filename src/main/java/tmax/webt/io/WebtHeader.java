/*
 * Holds the per-message header values: sequence number, service name and flags, transaction id
 * parts, buffer type and sizes. It also maps header type names to indexes and back. Only some
 * fields have getters; svciFlags, originLen and alignedSize can be set but are not read by this
 * class.
 */
package tmax.webt.io;

import tmax.webt.WebtConfigException;

public class WebtHeader
{
    /** Header type names by index: 0 is the default header, 1 the extended one. */
    private static final String[] HEADER_TYPES = {"default", "extended", "extendedV4"};

    private int sequenceNumber;
    private String svciName;
    private int svciFlags;
    private int xidNclhno;
    private int xidSeqno;
    private int xidBqualno;
    private int bufferType;
    private int originLen;
    private int alignedSize;

    /**
     * The match ignores case, so "EXTENDED" gives 1 and "extendedV4" gives 2. A name outside the
     * table throws WebtConfigException.
     */
    public static int getHeaderTypeIndex(String type)
    {
        for (int i = 0; i < HEADER_TYPES.length; i++) {
            if (HEADER_TYPES[i].equalsIgnoreCase(type)) {
                return i;
            }
        }
        throw new WebtConfigException("invalid header type " + type);
    }

    /**
     * An index outside 0 to 2 throws ArrayIndexOutOfBoundsException, because the array is read
     * without a bounds check.
     */
    public static String getHeaderTypeString(int index)
    {
        return HEADER_TYPES[index];
    }

    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public String getSvciName() { return svciName; }
    public void setSvciName(String svciName) { this.svciName = svciName; }
    public void setSvciFlags(int svciFlags) { this.svciFlags = svciFlags; }
    public int getXidNclhno() { return xidNclhno; }
    public void setXidNclhno(int xidNclhno) { this.xidNclhno = xidNclhno; }
    public int getXidSeqno() { return xidSeqno; }
    public void setXidSeqno(int xidSeqno) { this.xidSeqno = xidSeqno; }
    public int getXidBqualno() { return xidBqualno; }
    public void setXidBqualno(int xidBqualno) { this.xidBqualno = xidBqualno; }
    public int getBufferType() { return bufferType; }
    public void setBufferType(int bufferType) { this.bufferType = bufferType; }
    public void setOriginLen(int originLen) { this.originLen = originLen; }
    public void setAlignedSize(int alignedSize) { this.alignedSize = alignedSize; }
}
