/*
 * Identifies an XA transaction branch by format id, global transaction id and branch qualifier. It
 * compares and hashes by the contents of the arrays. The arrays are kept by reference, not copied,
 * so a caller changing them changes this id and its hash.
 */
package tmax.webt.jeus;

import java.util.Arrays;

import javax.transaction.xa.Xid;

public class TmaxXid implements Xid
{
    private final int formatId;
    private final byte[] gtrid;
    private final byte[] bqual;

    public TmaxXid(int formatId, byte[] gtrid, byte[] bqual)
    {
        this.formatId = formatId;
        this.gtrid = gtrid;
        this.bqual = bqual;
    }

    public int getFormatId()
    {
        return formatId;
    }

    public byte[] getGlobalTransactionId()
    {
        return gtrid;
    }

    public byte[] getBranchQualifier()
    {
        return bqual;
    }

    public boolean equals(Object obj)
    {
        // A TuxedoXid passes this check, and its decision is not compared. A TuxedoXid and a
        // TmaxXid with the same three values are therefore equal.
        if (!(obj instanceof TmaxXid)) {
            return false;
        }
        TmaxXid another = (TmaxXid) obj;
        return formatId == another.formatId && Arrays.equals(gtrid, another.gtrid) && Arrays.equals(bqual, another.bqual);
    }

    public int hashCode()
    {
        // This uses the same three values as equals, so equal ids get equal hashes.
        return formatId + 31 * Arrays.hashCode(gtrid) + Arrays.hashCode(bqual);
    }

    public String toString()
    {
        return formatId + ":" + hex(gtrid) + ":" + hex(bqual);
    }

    public static String hex(byte[] bytes)
    {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Each byte becomes two lowercase hex digits, high nibble first. For example, byte -1
            // gives (-1 >> 4) & 0xF = 15, so "ff".
            buf.append(Character.forDigit((bytes[i] >> 4) & 0xF, 16)).append(Character.forDigit(bytes[i] & 0xF, 16));
        }
        return buf.toString();
    }
}
