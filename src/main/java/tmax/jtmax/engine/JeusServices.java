/*
 * Looks up the implementation of an inbound service by name and lists the registered services. A
 * beans service is built fresh from its class on each getService call. An EJB service gets a
 * single JtmaxEJBService at registration, which every later lookup returns. Both kinds are kept in
 * insertion order for the listing.
 */
package tmax.jtmax.engine;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.webt.WebtException;

/**
 * The inbound services of a local domain. A beans service is a new instance of its class for
 * every request; an EJB service is one JtmaxEJBService.
 */
public class JeusServices
{
    private final Map beans = new LinkedHashMap();
    private final Map ejbs = new LinkedHashMap();
    /**
     * Holds the one JtmaxEJBService per EJB service name, built when the service is added.
     */
    private final Map ejbServices = new LinkedHashMap();

    public void addService(BeansServiceDescriptor service)
    {
        // Adding a name again replaces the earlier descriptor but keeps its first position in the
        // listing.
        beans.put(service.getServiceName(), service);
    }

    public void addService(EJBServiceDescriptor service)
    {
        ejbs.put(service.getServiceName(), service);
        ejbServices.put(service.getServiceName(), new JtmaxEJBService(service));
    }

    public JtmaxService getService(String name) throws WebtException
    {
        // Beans are checked first, so a name registered both as a bean and as an EJB always gives
        // a bean instance.
        BeansServiceDescriptor bean = (BeansServiceDescriptor) beans.get(name);
        if (bean != null) {
            try {
                // The class is loaded and initialized through the thread's context class loader
                // and built with its no-argument constructor; any failure, including a class that
                // is not a JtmaxService, becomes WebtException 24.
                Class clazz = Class.forName(bean.getClassName(), true, Thread.currentThread().getContextClassLoader());
                return (JtmaxService) clazz.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new WebtException(24, "cannot create service " + bean, e);
            }
        }
        JtmaxService ejb = (JtmaxService) ejbServices.get(name);
        if (ejb == null) {
            // A name found in neither map gives WebtException 6.
            throw new WebtException(6, "no such service " + name);
        }
        return ejb;
    }

    public BeansServiceDescriptor[] getBeansServiceList()
    {
        return (BeansServiceDescriptor[]) beans.values().toArray(new BeansServiceDescriptor[0]);
    }

    public EJBServiceDescriptor[] getEJBServiceList()
    {
        return (EJBServiceDescriptor[]) ejbs.values().toArray(new EJBServiceDescriptor[0]);
    }

    public String toString()
    {
        StringBuffer buf = new StringBuffer("\t>>>>> beans services : ").append(beans.size()).append('\n');
        for (Iterator it = beans.values().iterator(); it.hasNext();) {
            buf.append('\t').append(it.next()).append('\n');
        }
        buf.append("\t>>>>> ejb services : ").append(ejbs.size()).append('\n');
        for (Iterator it = ejbs.values().iterator(); it.hasNext();) {
            buf.append('\t').append(it.next()).append('\n');
        }
        return buf.toString();
    }
}
