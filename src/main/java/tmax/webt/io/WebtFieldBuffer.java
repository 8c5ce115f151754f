/*
 * A buffer whose content is held only in named fields; it has no string or byte body.
 */
package tmax.webt.io;

import tmax.webt.WebtBufferException;

public class WebtFieldBuffer extends WebtBufferImpl
{
    public WebtFieldBuffer(WebtHeader header)
    {
        super(header);
    }

    public String getString()
    {
        // Callers must read such a buffer through getField.
        throw new WebtBufferException("a field buffer has no string body");
    }

    public byte[] getBytes()
    {
        throw new WebtBufferException("a field buffer has no byte body");
    }
}
