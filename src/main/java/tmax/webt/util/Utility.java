package tmax.webt.util;

public class Utility
{
    /** Pads the text with spaces on the right up to the width. */
    public static String leftAllign(String text, int width)
    {
        StringBuffer buf = new StringBuffer(text);
        while (buf.length() < width) {
            buf.append(' ');
        }
        return buf.toString();
    }
}
