package tmax.jtc.io;

/**
 * A message without a body: a control message of a type with a code, or a reply built from a
 * request's header.
 */
public class TuxControlBuffer extends TuxBuffer
{
    public TuxControlBuffer(int messageType, int code)
    {
        super(new TuxHeader());
        getHeader().setMessageType(messageType);
        getHeader().setDiagCode(code);
    }

    public TuxControlBuffer(TuxHeader header)
    {
        super(new TuxHeader(header));
    }
}
