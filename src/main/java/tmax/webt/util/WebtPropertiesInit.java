/*
 * Holds one flag for the whole process, read and set under the class lock.
 */
package tmax.webt.util;

public class WebtPropertiesInit
{
    private static boolean inited;

    public static synchronized boolean isInited()
    {
        return inited;
    }

    public static synchronized void setInit(boolean init)
    {
        inited = init;
    }
}
