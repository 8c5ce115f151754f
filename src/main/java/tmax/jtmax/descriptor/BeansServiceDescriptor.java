/*
 * Holds a service name and the class name that JeusServices instantiates for each request to that
 * service; toString gives "name : class" for the service listing.
 */
package tmax.jtmax.descriptor;

public class BeansServiceDescriptor
{
    private final String serviceName;
    private final String className;

    public BeansServiceDescriptor(String serviceName, String className)
    {
        this.serviceName = serviceName;
        this.className = className;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getClassName()
    {
        return className;
    }

    public String toString()
    {
        return serviceName + " : " + className;
    }
}
