// Stand-in for the hosting server's lookup of an exported EJB's class loader.
package jeus.ejb.client;

public class EJBLoaderFinder
{
    /** The stand-in server loads every exported object with the thread's context class loader. */
    public static ClassLoader getLoader(String exportName)
    {
        return Thread.currentThread().getContextClassLoader();
    }
}
