/*
 * Describes how an inbound service maps to an EJB method: the export name, the method name, and a
 * parameter list derived from the input-args string. setInputArgs fills argumentClasses and keyMap
 * together. argumentClasses gives the parameter types in order, and keyMap gives, for the field
 * form, each argument's index into the type list. The use flags choose between passing the whole
 * buffer, the whole body, or the arguments field by field.
 */
package tmax.jtmax.descriptor;

import java.util.StringTokenizer;

import tmax.jtc.io.TuxBuffer;
import tmax.jtmax.engine.StartingException;
import tmax.webt.WebtBuffer;

/**
 * An inbound service served by one method of an exported EJB.
 */
public class EJBServiceDescriptor
{
    /** Argument types of the field form, in the order of FieldKeys.KEY_MAP. */
    private static final String[] ARG_TYPES = {"char", "short", "int", "long", "float", "double", "string", "carray"};
    /**
     * Parallel to ARG_TYPES: the type at an index maps to the Java parameter class at the same
     * index.
     */
    private static final Class[] ARG_CLASSES = {char.class, short.class, int.class, long.class,
                                                float.class, double.class, String.class, byte[].class};

    private final String contextName;
    private final String serviceName;
    private String exportName;
    private String methodName;
    private String inputArgs;
    /**
     * Both arrays start empty and stay so until setInputArgs replaces them.
     */
    private Class[] argumentClasses = new Class[0];
    private Integer[] keyMap = new Integer[0];
    private boolean useString;
    private boolean useBytes;
    private boolean useWebtBuffer;
    private boolean useTuxBuffer;

    public EJBServiceDescriptor(String contextName, String serviceName)
    {
        this.contextName = contextName;
        this.serviceName = serviceName;
    }

    /**
     * "tux" or "webt": the method takes the request buffer itself. Otherwise a comma list of
     * argument types read from the fields of FieldKeys.KEY_MAP; a single "string" or "carray"
     * takes the whole body of a non-field buffer.
     */
    public void setInputArgs(String args) throws StartingException
    {
        inputArgs = args;
        // Matched without regard to case, so "TUX" also selects the TuxBuffer form; this branch
        // leaves keyMap as it was.
        if (args.equalsIgnoreCase("tux") || args.equalsIgnoreCase("webt")) {
            useTuxBuffer = args.equalsIgnoreCase("tux");
            useWebtBuffer = !useTuxBuffer;
            argumentClasses = new Class[] {useTuxBuffer ? TuxBuffer.class : WebtBuffer.class};
            return;
        }
        StringTokenizer tokens = new StringTokenizer(args, ",");
        keyMap = new Integer[tokens.countTokens()];
        argumentClasses = new Class[keyMap.length];
        for (int i = 0; i < keyMap.length; i++) {
            String type = tokens.nextToken().trim();
            int index = 0;
            // Each type name is looked up without regard to case; for example, "int, String" gives
            // keyMap [2, 6] and the parameter classes int and String.
            while (index < ARG_TYPES.length && !ARG_TYPES[index].equalsIgnoreCase(type)) {
                index++;
            }
            if (index == ARG_TYPES.length) {
                throw new StartingException("invalid input argument type " + type + " of " + serviceName);
            }
            keyMap[i] = Integer.valueOf(index);
            argumentClasses[i] = ARG_CLASSES[index];
        }
        // Indexes 6 and 7 are string and carray; only a one-argument list can set either flag, so
        // "string,string" leaves both false.
        useString = keyMap.length == 1 && keyMap[0].intValue() == 6;
        useBytes = keyMap.length == 1 && keyMap[0].intValue() == 7;
    }

    public String getContextName() { return contextName; }
    public String getServiceName() { return serviceName; }
    public String getEJBExportName() { return exportName; }
    public void setEJBExportName(String exportName) { this.exportName = exportName; }
    public String getMethodName() { return methodName; }
    public void setMethodName(String methodName) { this.methodName = methodName; }
    public String getInputArgs() { return inputArgs; }
    public Class[] getArgumentClasses() { return argumentClasses; }
    public Integer[] getKeyMap() { return keyMap; }
    public boolean isUseString() { return useString; }
    public boolean isUseBytes() { return useBytes; }
    public boolean isUseWebtBuffer() { return useWebtBuffer; }
    public boolean isUseTuxBuffer() { return useTuxBuffer; }

    /**
     * Gives, for example, "SVC : ejb/Pay.charge(int,string)", with the input-args text exactly as
     * it was set.
     */
    public String configuration()
    {
        return serviceName + " : " + exportName + "." + methodName + "(" + inputArgs + ")";
    }

    public String toString()
    {
        return configuration();
    }
}
