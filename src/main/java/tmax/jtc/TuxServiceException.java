/*
 * Exception for failed service calls, built on WebtException. It can carry the buffer that was
 * received and a user return code that is set after construction.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;

public class TuxServiceException extends WebtException {
    protected 	TuxBuffer rxBuffer;
    /**
     * Stays 0 unless setUrcode is called.
     */
    protected	int		urcode;
    
    public TuxServiceException(String msg) {
        super(msg);
    }
    
    public TuxServiceException(int errno, String msg) {
        super(errno, msg);
    }

    public TuxServiceException(int errno, String msg, Throwable t) {
        super(errno, msg, t);
    }

    /**
     * Only this constructor stores a received buffer, and it passes a null cause. The other
     * constructors leave rxBuffer null.
     */
    public TuxServiceException(int errno, String msg, TuxBuffer rxBuffer) {
        super(errno, msg, null);
        this.rxBuffer = rxBuffer;
    }

    public int getUrcode() { return urcode; }
    public void setUrcode(int urcode) { this.urcode = urcode; }
    public TuxBuffer getReceiveBuffer() { return rxBuffer; }
}
