/*
 * WebtException raised when a called service fails.
 */
package tmax.webt;

public class WebtServiceException extends WebtException
{
    public WebtServiceException(String message)
    {
        super(message);
    }
}
