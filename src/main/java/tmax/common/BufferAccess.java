package tmax.common;

import tmax.webt.WebtField;

/**
 * What a service reads from a request buffer, WebT or JTC.
 */
public interface BufferAccess
{
    int getBufferType();

    String getString();

    byte[] getBytes();

    /** Gives null for a field the buffer does not hold. */
    WebtField getField(String name);
}
