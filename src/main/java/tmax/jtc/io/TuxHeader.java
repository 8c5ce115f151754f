/*
 * Carries the routing, sequence, status, transaction and body fields of a JTC message and writes
 * or reads them in one fixed order, so read must mirror write field for field. The copy
 * constructor takes everything except the buffer type, compression flag and body length;
 * TuxControlBuffer uses it to build a bodiless reply from a request header, which therefore starts
 * with buffer type 0. Names go through writeName and readName, which pad with zero bytes and stop
 * at the first zero.
 */
package tmax.jtc.io;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.transaction.xa.Xid;

import tmax.webt.jeus.TuxedoXid;

/**
 * The fixed JTC header. On the wire every field is big-endian, names are padded to
 * NAME_SIZE bytes and the xid parts to their maximum sizes.
 */
public class TuxHeader
{
    public static final int NAME_SIZE = 32;
    /**
     * Adds up what write emits: message and meta type (8), two names (64), six ints from
     * sequenceNumber to useTx (24), three xid ints (12), the padded gtrid and bqual, and the last
     * three ints (12). With the standard 64-byte xid limits this is 248 bytes.
     */
    public static final int SIZE = 4 * 2 + NAME_SIZE * 2 + 4 * 6 + 4 * 3 + Xid.MAXGTRIDSIZE + Xid.MAXBQUALSIZE + 4 * 3;

    private int messageType;
    private int metaType;
    private String domain = "";
    private String serviceName = "";
    private int sequenceNumber;
    private int svciCd;
    private int diagCode;
    private int info;
    private int svciFlags;
    private boolean useTx;
    private TuxedoXid xid;
    private int bufferType;
    boolean compressed;
    int bodyLength;

    public TuxHeader()
    {
    }

    public TuxHeader(TuxHeader source)
    {
        messageType = source.messageType;
        metaType = source.metaType;
        domain = source.domain;
        serviceName = source.serviceName;
        sequenceNumber = source.sequenceNumber;
        svciCd = source.svciCd;
        diagCode = source.diagCode;
        info = source.info;
        svciFlags = source.svciFlags;
        useTx = source.useTx;
        // The xid object is shared with the source, not cloned.
        xid = source.xid;
    }

    public int getMessageType() { return messageType; }
    public void setMessageType(int messageType) { this.messageType = messageType; }
    public int getMetaType() { return metaType; }
    public void setMetaType(int metaType) { this.metaType = metaType; }
    public String getDomain() { return domain; }
    public void setDomain(String domain) { this.domain = domain; }
    public String getServiceName() { return serviceName; }
    public int getSequenceNumber() { return sequenceNumber; }
    public void setSequenceNumber(int sequenceNumber) { this.sequenceNumber = sequenceNumber; }
    public int getSvciCd() { return svciCd; }
    public void setSvciCd(int svciCd) { this.svciCd = svciCd; }
    public int getDiagCode() { return diagCode; }
    public void setDiagCode(int diagCode) { this.diagCode = diagCode; }
    public void setInfo(int info) { this.info = info; }
    public int getSvciFlags() { return svciFlags; }
    public void setSvciFlags(int svciFlags) { this.svciFlags = svciFlags; }
    public boolean isUseTx() { return useTx; }
    public void setUseTx(boolean useTx) { this.useTx = useTx; }
    public TuxedoXid getXid() { return xid; }
    public void setXid(TuxedoXid xid) { this.xid = xid; }
    public int getBufferType() { return bufferType; }
    public void setBufferType(int bufferType) { this.bufferType = bufferType; }

    /**
     * A name longer than NAME_SIZE bytes does not fit the header.
     */
    public void setSvciName(String name)
    {
        // The limit counts UTF-8 bytes, not characters: a 12-character name of 3-byte characters
        // is 36 bytes and is refused. The domain has no such check, and writeName keeps only its
        // first 32 bytes.
        if (name.getBytes(StandardCharsets.UTF_8).length > NAME_SIZE) {
            throw new IllegalStateException("service name is longer than " + NAME_SIZE + " bytes : " + name);
        }
        serviceName = name;
    }

    void write(DataOutputStream out) throws IOException
    {
        out.writeInt(messageType);
        out.writeInt(metaType);
        writeName(out, domain);
        writeName(out, serviceName);
        out.writeInt(sequenceNumber);
        out.writeInt(svciCd);
        out.writeInt(diagCode);
        out.writeInt(info);
        out.writeInt(svciFlags);
        // Booleans go out as 1 or 0; read treats any non-zero int as true.
        out.writeInt(useTx ? 1 : 0);
        out.writeInt(xid == null ? 0 : xid.getFormatId());
        out.writeInt(xid == null ? 0 : xid.getGlobalTransactionId().length);
        out.writeInt(xid == null ? 0 : xid.getBranchQualifier().length);
        // Arrays.copyOf pads a shorter id with zero bytes to its fixed width, so the header keeps
        // the same size with or without an xid.
        out.write(Arrays.copyOf(xid == null ? new byte[0] : xid.getGlobalTransactionId(), Xid.MAXGTRIDSIZE));
        out.write(Arrays.copyOf(xid == null ? new byte[0] : xid.getBranchQualifier(), Xid.MAXBQUALSIZE));
        out.writeInt(bufferType);
        out.writeInt(compressed ? 1 : 0);
        out.writeInt(bodyLength);
    }

    static TuxHeader read(DataInputStream in) throws IOException
    {
        TuxHeader header = new TuxHeader();
        header.messageType = in.readInt();
        header.metaType = in.readInt();
        header.domain = readName(in);
        header.serviceName = readName(in);
        header.sequenceNumber = in.readInt();
        header.svciCd = in.readInt();
        header.diagCode = in.readInt();
        header.info = in.readInt();
        header.svciFlags = in.readInt();
        header.useTx = in.readInt() != 0;
        int formatId = in.readInt();
        int gtridLength = in.readInt();
        int bqualLength = in.readInt();
        byte[] gtrid = new byte[Xid.MAXGTRIDSIZE];
        byte[] bqual = new byte[Xid.MAXBQUALSIZE];
        in.readFully(gtrid);
        in.readFully(bqual);
        // Only a positive gtrid length builds an xid, matching the 0 that write sends for none;
        // the padded arrays are cut back to the lengths sent.
        if (gtridLength > 0) {
            header.xid = new TuxedoXid(formatId, Arrays.copyOf(gtrid, gtridLength), Arrays.copyOf(bqual, bqualLength));
        }
        header.bufferType = in.readInt();
        header.compressed = in.readInt() != 0;
        header.bodyLength = in.readInt();
        return header;
    }

    private static void writeName(DataOutputStream out, String name) throws IOException
    {
        // copyOf pads a short name with zero bytes and cuts a long one at 32 bytes, which can
        // split a multi-byte character.
        out.write(Arrays.copyOf(name.getBytes(StandardCharsets.UTF_8), NAME_SIZE));
    }

    private static String readName(DataInputStream in) throws IOException
    {
        byte[] name = new byte[NAME_SIZE];
        in.readFully(name);
        int length = 0;
        // Stops at the first zero byte or after 32 bytes, so a name that fills the field exactly
        // still reads back whole, and bytes after an embedded zero are dropped.
        while (length < NAME_SIZE && name[length] != 0) {
            length++;
        }
        return new String(name, 0, length, StandardCharsets.UTF_8);
    }

    public String toString()
    {
        return "TuxHeader[type=" + messageType + ", meta=" + metaType + ", domain=" + domain + ", svc=" + serviceName
            + ", seq=" + sequenceNumber + ", cd=" + svciCd + ", diag=" + diagCode + ", info=" + info
            + ", flags=" + svciFlags + (xid == null ? "" : ", xid=" + xid) + "]";
    }
}
