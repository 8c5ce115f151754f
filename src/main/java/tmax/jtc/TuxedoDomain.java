/*
 * Holds the settings shared by Tuxedo domains: a name, a buffer size and three timeouts. Each
 * setting has a getter and setter, and toString renders them as a multi-line block. The logger is
 * fetched by name when the object is constructed and is marked transient.
 */
package tmax.jtc;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

public class TuxedoDomain {
    protected String domainName;
    protected int bufferSize;
    protected int txTimeout;
    protected int tpTimeout;
    protected int readTimeout;
    protected transient Journal logger;


    /**
     * The argument order is tpTimeout, then txTimeout, which is the reverse of the field
     * declarations. Swapping the two arguments would compile and silently mix up the timeouts.
     */
    public TuxedoDomain(String domainName, int bufferSize, int tpTimeout, int txTimeout, int readTimeout) {
        super();
        this.domainName = domainName;
        this.bufferSize = bufferSize;
        this.tpTimeout = tpTimeout;
        this.txTimeout = txTimeout;
        this.readTimeout = readTimeout;
        this.logger = WebtLogger.getLogger("$JTCLOG$");
    }

    public String getDomainName() {
        return domainName;
    }
    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }
    public int getBufferSize() {
        return bufferSize;
    }
    public void setBufferSize(int bufferSize) {
        this.bufferSize = bufferSize;
    }
    public int getTxTimeout() {
        return txTimeout;
    }
    public void setTxTimeout(int txTimeout) {
        this.txTimeout = txTimeout;
    }
    public int getTpTimeout() {
        return tpTimeout;
    }
    public void setTpTimeout(int tpTimeout) {
        this.tpTimeout = tpTimeout;
    }

    public int getReadTimeout() {
        return readTimeout;
    }
    /**
     * The parameter is named interval, but it sets readTimeout.
     */
    public void setReadTimeout(int interval) {
        this.readTimeout = interval;
    }

    /**
     * tpTimeout is printed with the label "service timeout", and each setting goes on its own
     * indented line.
     */
    public String toString() {
        StringBuffer	buf = new StringBuffer(1024);

        buf.append("\n --- Tuxedo Domain [").append(domainName).append("] --- ");
        buf.append("\n\tbuffer size                : ").append(bufferSize);
        buf.append("\n\tservice timeout            : ").append(tpTimeout);
        buf.append("\n\ttransaction timeout        : ").append(txTimeout);
        buf.append("\n\tread timeout               : ").append(readTimeout);
        return buf.toString();
    }
}
