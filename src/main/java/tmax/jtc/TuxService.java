package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.jtc.io.TuxControlBuffer;
import tmax.webt.WebtException;
import tmax.webt.util.WebtTimer;

/**
 * An outbound service call. A null domain routes the service by the service table (clusters,
 * remote domains, then the default remote).
 */
public class TuxService
{
    private final String domainName;
    private final String serviceName;

    public TuxService(String domainName, String serviceName)
    {
        this.domainName = domainName;
        this.serviceName = serviceName;
    }

    public TuxBuffer createStringBuffer()
    {
        return new TuxBuffer(TuxBuffer.STRING);
    }

    /**
     * Calls the service and gives its reply. The timeout is in seconds; 0 or less takes the
     * domain's default. No route gives TP error 6, a cluster with no available domain or no link
     * 28, a reply timeout 13; a failure reply gives a TuxServiceException with its diag code as
     * the user code and the reply as the receive buffer.
     */
    public TuxBuffer tpcall(TuxBuffer buffer, int timeout)
    {
        TuxedoManager manager = TuxedoManager.getManager();
        String dmname = domainName != null ? domainName : manager.getServiceDomain(serviceName);
        TuxedoRemoteDomain remote = dmname == null ? null : manager.getDomain(dmname, serviceName);
        if (remote == null) {
            throw new WebtException(dmname != null && manager.hasDomainName(dmname) ? 28 : 6,
                                    "no remote domain for service " + serviceName + " [" + dmname + "]");
        }
        WebtTimer timer = new WebtTimer((timeout > 0 ? timeout : remote.getDefaultTimeout()) * 1000L);
        String physical = manager.getPhysicalServiceName(serviceName);
        buffer.getHeader().setSvciName(physical != null ? physical : serviceName);
        buffer.getHeader().setMessageType(1);
        TuxBuffer reply = remote.getConnection(timer).call(buffer, timer);
        if (reply.getHeader().getMessageType() == 2) {
            return reply;
        }
        int diag = reply.getHeader().getDiagCode();
        if (reply instanceof TuxControlBuffer) {
            throw new WebtException(diag, "no reply of service " + serviceName + " from " + remote.getDomainName());
        }
        if (diag == 6) {
            remote.setLastNoentTime(serviceName);
        }
        TuxServiceException e = new TuxServiceException(11, "service " + serviceName + " failed at " + remote.getDomainName(), reply);
        e.setUrcode(diag);
        throw e;
    }
}
