package tmax.jtc.io;

/**
 * Matches a reply to its call: the sequence number and the meta type. Requests go out with meta
 * type 0 (the common type), replies come back with meta type 1.
 */
public class Key
{
    private final int sequence;
    private int type;

    public Key(TuxHeader header)
    {
        this.sequence = header.getSequenceNumber();
        this.type = header.getMetaType();
    }

    public boolean isCommonType()
    {
        return type == 0;
    }

    public void flipType()
    {
        type = type == 0 ? 1 : 0;
    }

    public boolean equals(Object obj)
    {
        return obj instanceof Key && ((Key) obj).sequence == sequence && ((Key) obj).type == type;
    }

    public int hashCode()
    {
        return sequence * 2 + type;
    }

    public String toString()
    {
        return "Key[" + sequence + "/" + type + "]";
    }
}
