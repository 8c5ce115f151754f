package tmax.webt.jeus;

/**
 * A transaction branch carried over a JTC link, with the decision recorded for it.
 */
public class TuxedoXid extends TmaxXid
{
    private int decision;

    public TuxedoXid(int formatId, byte[] gtrid, byte[] bqual)
    {
        super(formatId, gtrid, bqual);
    }

    public int getDecision()
    {
        return decision;
    }

    public void setDecision(int decision)
    {
        this.decision = decision;
    }
}
