package tmax.jtmax;

public class FieldKeys
{
    /**
     * Field names of EJB arguments by argument type: char, short, int, long, float, double,
     * string, carray.
     */
    public static final String[] KEY_MAP = {
        "EJB_ARG_CHAR", "EJB_ARG_SHORT", "EJB_ARG_INT", "EJB_ARG_LONG",
        "EJB_ARG_FLOAT", "EJB_ARG_DOUBLE", "EJB_ARG_STRING", "EJB_ARG_CARRAY"
    };
}
