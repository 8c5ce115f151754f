/*
 * Answers inbound test calls by the called service name: THREAD replies with the running thread's
 * name, FIELDS adds a RESULT field built from seven request fields, and every other name, FAIL
 * included, throws TuxServiceFailException with user code 42.
 */
package tmax.jtc.inbound;

import tmax.common.BufferAccess;
import tmax.jtc.TuxServiceFailException;
import tmax.jtc.io.TuxBuffer;
import tmax.jtmax.JtmaxService;

/** Beans services of the inbound tests, chosen by the called service name. */
public class InboundServices implements JtmaxService {
    public BufferAccess service(BufferAccess request) {
        TuxBuffer b = (TuxBuffer) request;
        String svc = b.getHeader().getServiceName();
        if (svc.equals("THREAD")) {
            b.setString(Thread.currentThread().getName());
            return b;
        }
        if (svc.equals("FIELDS")) {
            // Joins the values with "/" in this fixed order; FLAG's byte is cast to a char, so a
            // FLAG of 'Y' appears as Y, and DATA's bytes are decoded with the platform charset.
            b.addField("RESULT", b.getField("NAME").get().stringValue() + "/" + b.getField("SMALL").get().shortValue()
                    + "/" + b.getField("COUNT").get().longValue() + "/" + (char) b.getField("FLAG").get().byteValue()
                    + "/" + b.getField("RATIO").get().floatValue() + "/" + b.getField("RATE").get().doubleValue()
                    + "/" + new String(b.getField("DATA").get().bytesValue()));
            return b;
        }
        TuxServiceFailException e;
        // Only FAIL attaches a STRING reply buffer, "bad " followed by the request text; every
        // other name fails with the message alone.
        if (svc.equals("FAIL")) {
            TuxBuffer out = new TuxBuffer(TuxBuffer.STRING);
            out.setString("bad " + b.getString());
            e = new TuxServiceFailException("refused", out);
        } else {
            e = new TuxServiceFailException("refused");
        }
        e.setUrcode(42);
        throw e;
    }

    public void destroy() {
    }
}
