/*
 * Defines the base of WebT buffers, which keeps a header and a table of named fields. createField
 * checks the name against WebtSystem's field definitions before it stores a new WebtField.
 * getField reads a field back by name. toString shows the buffer type from the header and then the
 * fields in the order they were first created.
 */
package tmax.webt.io;

import java.util.LinkedHashMap;
import java.util.Map;

import tmax.common.BufferAccess;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;

public abstract class WebtBufferImpl implements WebtBuffer, BufferAccess
{
    private final WebtHeader header;
    /**
     * A LinkedHashMap keeps the first insertion order, even when createField later replaces a
     * field with the same name.
     */
    private final Map fields = new LinkedHashMap();

    protected WebtBufferImpl(WebtHeader header)
    {
        // The header is kept by reference, so a later change to the header's buffer type is seen
        // by getBufferType and toString.
        this.header = header;
    }

    public WebtHeader getHeader()
    {
        return header;
    }

    public int getBufferType()
    {
        return header.getBufferType();
    }

    /**
     * Refuses a name that the loaded field definition table lacks.
     */
    public WebtField createField(String name)
    {
        if (!WebtSystem.hasFieldKey(name)) {
            throw new WebtBufferException("field " + name + " is not defined");
        }
        WebtField field = new WebtField(name);
        // A second createField for the same name puts a new, empty field in place of the old one.
        // getField returns null for a name never created.
        fields.put(name, field);
        return field;
    }

    public WebtField getField(String name)
    {
        return (WebtField) fields.get(name);
    }

    public String toString()
    {
        // The header's buffer type is used as an index into WebtBuffer.BUFFER_TYPE.
        return WebtBuffer.BUFFER_TYPE[getBufferType()] + fields.values();
    }
}
