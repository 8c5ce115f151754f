// Stand-in for the hosting server's management utility: lists the MBeans of one server.
package jeus.management;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;

public class JMXUtility
{
    /**
     * The MBeans of domain JEUS whose J2EEServer key is the given server; the third argument is
     * not used.
     */
    public static List<ObjectName> queryMBeanList(MBeanServerConnection connection, String serverName,
            Object ignored) throws IOException, MalformedObjectNameException
    {
        ObjectName pattern = new ObjectName("JEUS:J2EEServer=" + serverName + ",*");
        return new ArrayList<ObjectName>(connection.queryNames(pattern, null));
    }
}
