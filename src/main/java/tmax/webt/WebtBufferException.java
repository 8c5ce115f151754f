/*
 * WebtException raised when a buffer or field value can't be used.
 */
package tmax.webt;

public class WebtBufferException extends WebtException
{
    public WebtBufferException(String message)
    {
        super(message);
    }
}
