/*
 * Holds one JTC message as a header plus a body that is either raw bytes or field ids with value
 * lists, and converts that body to and from its wire form. The package constructor decodes a
 * received body, getBody encodes one for sending, and addField and getField turn names into ids
 * through a field table. The buffer type lives in the header, so every choice between byte and
 * field handling reads it from there.
 */
package tmax.jtc.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tmax.common.BufferAccess;
import tmax.jtc.TuxedoManager;
import tmax.jtc.util.TuxFieldTable;
import tmax.webt.WebtBuffer;
import tmax.webt.WebtBufferException;
import tmax.webt.WebtField;
import tmax.webt.WebtSystem;

/**
 * A JTC message: the header and a body. Types 0 (CARRAY) and 1 (STRING) carry bytes; types 5
 * (FML16) and 6 (FML32) carry fields by id, each id naming its value type, which the field
 * table maps to names.
 */
public class TuxBuffer implements BufferAccess
{
    public static final int STRING = 1;
    public static final int FML16 = 5;
    public static final int FML32 = 6;

    private final TuxHeader header;
    private byte[] data = new byte[0];
    /**
     * Field id to its values; the LinkedHashMap keeps ids in first-added order, so getBody writes
     * fields in that order with the values of one id together.
     */
    private final Map fields = new LinkedHashMap();
    private TuxFieldTable table;

    public TuxBuffer(int bufferType)
    {
        this(new TuxHeader());
        header.setBufferType(bufferType);
        // A field buffer made before a manager exists gets no table here; table() asks the manager
        // again on each lookup.
        if (isFieldBuffer() && TuxedoManager.getManager() != null) {
            table = TuxedoManager.getManager().getFMLTable();
        }
    }

    protected TuxBuffer(TuxHeader header)
    {
        this.header = header;
    }

    TuxBuffer(TuxHeader header, byte[] body) throws IOException
    {
        this(header);
        if (!isFieldBuffer()) {
            data = body;
            return;
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        // Reads id/value pairs until the body is used up; a body that ends inside a pair makes
        // readInt or readFully throw EOFException.
        while (in.available() > 0) {
            int id = in.readInt();
            Object value;
            switch (valueType(id)) {
            case 0: value = Short.valueOf(in.readShort()); break;
            case 1: value = Long.valueOf(in.readLong()); break;
            case 2: value = Byte.valueOf(in.readByte()); break;
            case 3: value = Float.valueOf(in.readFloat()); break;
            case 4: value = Double.valueOf(in.readDouble()); break;
            // Value types 5 to 7 carry a 4-byte length and then that many bytes; type 5 is decoded
            // as a string in the default charset, the others stay as bytes.
            default:
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                value = valueType(id) == 5 ? (Object) new String(bytes, WebtSystem.getDefaultCharset()) : bytes;
            }
            values(id).add(value);
        }
    }

    private boolean isFieldBuffer()
    {
        return getBufferType() == FML16 || getBufferType() == FML32;
    }

    /** FML16 ids keep the value type above bit 13, FML32 ids above bit 25. */
    private int valueType(int id)
    {
        // The mask keeps three bits, so the type is 0 to 7. Example: FML32 id 0x0A000001 >>> 25 is
        // 5, a string field; FML16 id 0x2001 >>> 13 is 1, a long.
        return (getBufferType() == FML16 ? id >>> 13 : id >>> 25) & 0x7;
    }

    private List values(int id)
    {
        List list = (List) fields.get(Integer.valueOf(id));
        if (list == null) {
            list = new ArrayList();
            fields.put(Integer.valueOf(id), list);
        }
        return list;
    }

    public TuxHeader getHeader()
    {
        return header;
    }

    public int getBufferType()
    {
        return header.getBufferType();
    }

    public void setString(String value)
    {
        data = value.getBytes(WebtSystem.getDefaultCharset());
    }

    public String getString()
    {
        return new String(data, WebtSystem.getDefaultCharset());
    }

    public byte[] getBytes()
    {
        return data;
    }

    public TuxFieldTable getFieldTable()
    {
        return table;
    }

    public void setFieldTable(TuxFieldTable table)
    {
        this.table = table;
    }

    private TuxFieldTable table()
    {
        // A table set on the buffer wins; otherwise the manager's table is fetched on every call
        // and not cached, and with no manager the result is null.
        return table != null || TuxedoManager.getManager() == null ? table : TuxedoManager.getManager().getFMLTable();
    }

    /**
     * Adds a value to a field of a field buffer; the name must be in the field table.
     */
    public void addField(String name, Object value)
    {
        // With no table the id is -1 and the name is refused like an unknown one; the value's type
        // is not checked until getBody casts it.
        int id = table() == null ? -1 : table().getFieldId(name);
        if (id < 0) {
            throw new WebtBufferException("field " + name + " is not in the field table");
        }
        values(id).add(value);
    }

    public WebtField getField(String name)
    {
        int id = table() == null ? -1 : table().getFieldId(name);
        List list = (List) fields.get(Integer.valueOf(id));
        return list == null ? null : new WebtField(name, list);
    }

    byte[] getBody() throws IOException
    {
        if (!isFieldBuffer()) {
            return data;
        }
        // Each value is written with its own copy of the id, so a field with three values repeats
        // its id three times; numbers are narrowed to their type's width, e.g. 70000 written as a
        // short becomes 4464.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (Iterator it = fields.entrySet().iterator(); it.hasNext();) {
            Map.Entry entry = (Map.Entry) it.next();
            int id = ((Integer) entry.getKey()).intValue();
            for (Iterator values = ((List) entry.getValue()).iterator(); values.hasNext();) {
                Object value = values.next();
                out.writeInt(id);
                switch (valueType(id)) {
                case 0: out.writeShort(((Number) value).shortValue()); break;
                case 1: out.writeLong(((Number) value).longValue()); break;
                case 2: out.writeByte(((Number) value).byteValue()); break;
                case 3: out.writeFloat(((Number) value).floatValue()); break;
                case 4: out.writeDouble(((Number) value).doubleValue()); break;
                default:
                    // Byte arrays go out as they are; anything else becomes text through
                    // String.valueOf, encoded in the default charset and prefixed by its byte
                    // length.
                    byte[] raw = value instanceof byte[] ? (byte[]) value : String.valueOf(value).getBytes(WebtSystem.getDefaultCharset());
                    out.writeInt(raw.length);
                    out.write(raw);
                }
            }
        }
        return bytes.toByteArray();
    }

    public String toString()
    {
        return WebtBuffer.BUFFER_TYPE[getBufferType()] + " " + header + (isFieldBuffer() ? " " + fields : " " + getString());
    }
}
