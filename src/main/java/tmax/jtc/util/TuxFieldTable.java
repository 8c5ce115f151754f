package tmax.jtc.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Field names and their ids; an id carries the field's value type in its high bits. A table
 * class named by tux.default.table extends this and adds its fields.
 */
public class TuxFieldTable
{
    private final Map ids = new HashMap();

    protected void addField(String name, int id)
    {
        ids.put(name, Integer.valueOf(id));
    }

    /** Gives -1 for a name the table lacks. */
    public int getFieldId(String name)
    {
        Integer id = (Integer) ids.get(name);
        return id == null ? -1 : id.intValue();
    }
}
