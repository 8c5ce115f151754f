package tmax.webt.util;

/**
 * Renders a message code with its domain and arguments; the message texts are not part of
 * this library.
 */
public class MessageUtil
{
    public static String getText(String domainName, int code, Object... args)
    {
        StringBuffer buf = new StringBuffer();
        if (domainName != null && domainName.length() > 0) {
            buf.append('[').append(domainName).append("] ");
        }
        buf.append('(').append(code).append(')');
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                buf.append(' ').append(args[i]);
            }
        }
        return buf.toString();
    }
}
