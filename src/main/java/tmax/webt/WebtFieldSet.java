package tmax.webt;

import tmax.webt.io.WebtFieldBuffer;

/**
 * A set of fields a service may return; it is carried by a field buffer.
 */
public class WebtFieldSet
{
    private final WebtFieldBuffer buffer;

    public WebtFieldSet(WebtFieldBuffer buffer)
    {
        this.buffer = buffer;
    }

    public WebtFieldBuffer getFieldBuffer()
    {
        return buffer;
    }
}
