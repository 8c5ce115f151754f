/*
 * Unchecked WebT failure with an optional TP error number; the number is -1 when none is given.
 */
package tmax.webt;

public class WebtException extends RuntimeException
{
    /**
     * Stays -1 unless a constructor that takes an error number sets it.
     */
    private int tperrno = -1;

    public WebtException(String message)
    {
        super(message);
    }

    public WebtException(int errno, String message)
    {
        super(message);
        this.tperrno = errno;
    }

    public WebtException(int errno, String message, Throwable cause)
    {
        super(message, cause);
        this.tperrno = errno;
    }

    public int getTPError()
    {
        return tperrno;
    }
}
