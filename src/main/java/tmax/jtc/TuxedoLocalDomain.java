/*
 * Local domain configuration that extends TuxedoDomain. It keeps the registry of inbound services
 * and runs inbound work either directly or on an optional thread pool. It can start a listener
 * socket and collects a list of domain names. Services are reloaded in a fixed order:
 * initNewJeusServiceInfo creates a fresh registry, addService with isNew true fills it, and
 * changeNewJeusServiceInfo makes it live.
 */
package tmax.jtc;

import java.util.ArrayList;

import tmax.jtc.util.TuxFieldTable;
import tmax.jtmax.JtmaxService;
import tmax.jtmax.descriptor.BeansServiceDescriptor;
import tmax.jtmax.descriptor.EJBServiceDescriptor;
import tmax.jtmax.engine.JeusServices;
import tmax.jtmax.util.concurrent.JTmaxPooledExecutor;
import tmax.jtmax.util.concurrent.PooledExecutor;
import tmax.webt.WebtException;
import tmax.webt.util.DefaultExecutor;
import tmax.webt.util.Executor;
import tmax.webt.util.Utility;

public class TuxedoLocalDomain extends TuxedoDomain {

    private JeusServices services;
    /**
     * Unset until initNewJeusServiceInfo runs, so that call must come before any addService with
     * isNew true.
     */
    private JeusServices newServices;
    /**
     * Used by executeWork whether or not a pool exists.
     */
    private Executor executor = new DefaultExecutor();
    private PooledExecutor poolExecutor = null;
    private String localIpAddress;
    private int localPortNo;
    private int logging = 0;
    private int loggingStart = 0;
    private int loggingEnd	= Integer.MAX_VALUE;

    private ArrayList<String> domains;

    public TuxedoLocalDomain(String domainName, int buffer, int timeout, 
    			int txTimeout, int readTimeout, int poolSize, 
    			String localIpAddress, int localPortNo, int logging, int loggingStart, int loggingEnd) {

        super(domainName, buffer, timeout, txTimeout, readTimeout);

        services = new JeusServices();

        // A poolSize of 1 or less leaves poolExecutor null, so executeWorkPool returns false and
        // the caller must use executeWork instead.
        if (poolSize > 1) {
            this.poolExecutor = new JTmaxPooledExecutor(domainName +"-Inboud-ThreadPool", poolSize, true);
            this.poolExecutor.createThreads(1);
        }
        this.localIpAddress = localIpAddress;
        this.localPortNo = localPortNo;
        
        this.logging		= logging;
        this.loggingStart	= loggingStart;
        this.loggingEnd		= loggingEnd;
        
        domains = new ArrayList<String>();
    }

    public void addService(BeansServiceDescriptor service, boolean isNew) {
        if (isNew) {
            newServices.addService(service);
        } else {
            services.addService(service);
        }
    }

    public void addService(EJBServiceDescriptor service, boolean isNew) {
        if (isNew) {
            newServices.addService(service);
        } else {
            services.addService(service);
        }
    }

    /**
     * Looks up only the live registry, never the one still being filled.
     */
    public JtmaxService getService(String serviceName) throws WebtException {
        return services.getService(serviceName);
    }

    // not thread pool
    public void executeWork(Runnable work) {
        executor.execute(work);
    }

    // thread pool. if thread count is 1 then not execute
    public boolean executeWorkPool(Runnable work) throws InterruptedException {
        if (poolExecutor == null) {
            return false;
        }

        poolExecutor.execute(work);
        return true;
    }

    public String configuration() {
        StringBuffer buffer = new StringBuffer();
        TuxFieldTable table = null;

        // Shows the class name of the FML table taken from the TuxedoManager singleton, or "<not
        // specified>" when there is none.
        buffer.append("\n\t>>>>> Local Tuxedo Domain ").append(domainName).append(" <<<<<\n\t")
              .append(Utility.leftAllign("FML table", 26)).append(": ")
              .append((table = TuxedoManager.getManager().getFMLTable()) == null ?
                      "<not specified>" : table.getClass().getName())
              .append('\n')
              .append(services);

        if (poolExecutor != null) {
            buffer.append("inboud.threadPool: " + poolExecutor.getMaximumPoolSize());
        }

        return buffer.toString();
    }

    public JeusServices getServices() {
        return services;
    }

    public void initNewJeusServiceInfo() {
        newServices = new JeusServices();
    }

    /**
     * After the swap, services and newServices refer to the same object. Later isNew additions
     * therefore go straight into the live registry until initNewJeusServiceInfo is called again.
     */
    public void changeNewJeusServiceInfo() {
        services = newServices;
    }

    // not thread pool for accept socket
    public void startListen() {
        logger.info("start Listen localPortNo = " + localPortNo);
        // A port of -1 means no listener is created.
        if (localPortNo == -1) {
            return;
        }

        TuxedoLocalListener listener = new TuxedoLocalListener(domainName, localIpAddress, localPortNo, 
        															logger, logging, loggingStart, loggingEnd);
        listener.start();
    }

    /**
     * Appends without checking for duplicates.
     */
    public void addDomainList(String domainName) {
        domains.add(domainName);
    }

    /**
     * Returns the internal list itself, so changes made by the caller affect this domain.
     */
    public ArrayList<String> getDomainList() {
        return domains;
    }
}
