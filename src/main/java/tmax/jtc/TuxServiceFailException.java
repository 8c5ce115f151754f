/*
 * Service-failure exception that always passes error number 11 up to TuxServiceException, with or
 * without a received buffer.
 */
package tmax.jtc;

import tmax.jtc.io.TuxBuffer;

public class TuxServiceFailException extends TuxServiceException {
    public TuxServiceFailException(String msg) {
        super(11, msg);
    }

    public TuxServiceFailException(String msg, TuxBuffer rxBuffer) {
        super(11, msg, rxBuffer);
    }
}
