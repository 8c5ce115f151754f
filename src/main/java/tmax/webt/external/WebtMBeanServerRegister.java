package tmax.webt.external;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers management beans on the platform MBean server under
 * JEUS:j2eeType=type,J2EEServer=server,name=name; the server is this JVM.
 */
public class WebtMBeanServerRegister
{
    /**
     * A bean already registered under the same name is replaced.
     */
    public static void registerMBean(Object mbean, String name, String type)
    {
        try {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            ObjectName objectName = new ObjectName("JEUS:j2eeType=" + type
                    + ",J2EEServer=" + ManagementFactory.getRuntimeMXBean().getName()
                    + ",name=" + name);
            if (server.isRegistered(objectName)) {
                server.unregisterMBean(objectName);
            }
            server.registerMBean(mbean, objectName);
        }
        catch (Exception e) {
            throw new WebtExternalResourceException("fail to register MBean " + name + " (" + type + ")", e);
        }
    }
}
