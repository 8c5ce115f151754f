/*
 * Wraps one stored field value and converts it on demand. Numbers convert directly, and strings or
 * byte arrays are parsed as decimals; byte arrays are turned into text with WebtSystem's default
 * charset.
 */
package tmax.webt;

import java.math.BigDecimal;

/**
 * One field value with the conversions callers use.
 */
public class WebtFieldElement
{
    private final Object value;

    public WebtFieldElement(Object value)
    {
        this.value = value;
    }

    private Number number()
    {
        // A boxed number is used as it is, so the narrowing below follows Java's primitive casts:
        // an Integer 300 gives byteValue 44.
        if (value instanceof Number) {
            return (Number) value;
        }
        try {
            // Text is trimmed and parsed as a BigDecimal, so " 3.7 " works and intValue drops the
            // fraction, giving 3. A null value reads as "null" and fails here.
            return new BigDecimal(stringValue().trim());
        } catch (NumberFormatException e) {
            // A value that isn't a number throws WebtBufferException, with the text in the
            // message.
            throw new WebtBufferException("not a number : " + stringValue());
        }
    }

    public byte byteValue() { return number().byteValue(); }
    public short shortValue() { return number().shortValue(); }
    public int intValue() { return number().intValue(); }
    public long longValue() { return number().longValue(); }
    public float floatValue() { return number().floatValue(); }
    public double doubleValue() { return number().doubleValue(); }

    public String stringValue()
    {
        // Bytes are decoded with the current default charset; any other value goes through
        // String.valueOf.
        return value instanceof byte[] ? new String((byte[]) value, WebtSystem.getDefaultCharset()) : String.valueOf(value);
    }

    public byte[] bytesValue()
    {
        // A byte array is returned itself, not a copy; anything else is encoded with the default
        // charset.
        return value instanceof byte[] ? (byte[]) value : stringValue().getBytes(WebtSystem.getDefaultCharset());
    }
}
