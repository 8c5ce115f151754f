/*
 * Holds one field's name and the values added to it, boxed, in a list. get wraps the first value
 * in a WebtFieldElement, which does the type conversions.
 */
package tmax.webt;

import java.util.ArrayList;
import java.util.List;

/**
 * A field name with its values in the order they were added.
 */
public class WebtField
{
    private final String name;
    private final List values;

    public WebtField(String name)
    {
        // A field made by name alone starts with an empty list.
        this(name, new ArrayList());
    }

    public WebtField(String name, List values)
    {
        this.name = name;
        // The list is kept as given, not copied, so adds go into the caller's list and the
        // caller's changes show here.
        this.values = values;
    }

    public void add(String value) { values.add(value); }
    /**
     * Primitives are boxed so WebtFieldElement can read them back as Numbers; byte arrays and
     * strings are kept as they are.
     */
    public void add(byte value) { values.add(Byte.valueOf(value)); }
    public void add(short value) { values.add(Short.valueOf(value)); }
    public void add(int value) { values.add(Integer.valueOf(value)); }
    public void add(long value) { values.add(Long.valueOf(value)); }
    public void add(float value) { values.add(Float.valueOf(value)); }
    public void add(double value) { values.add(Double.valueOf(value)); }
    public void add(byte[] value) { values.add(value); }

    /** The first value. */
    public WebtFieldElement get()
    {
        // A field with no value throws instead of returning null.
        if (values.isEmpty()) {
            throw new WebtBufferException("field " + name + " has no value");
        }
        return new WebtFieldElement(values.get(0));
    }

    public String toString()
    {
        // The name followed by the list's own text, for example "AMOUNT[12, 7]".
        return name + values;
    }
}
