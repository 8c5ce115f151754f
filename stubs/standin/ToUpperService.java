// Stand-in for an application's beans service: TOUPPER answers the request string in upper case.
package standin;

import tmax.common.BufferAccess;
import tmax.jtc.io.TuxBuffer;
import tmax.jtmax.JtmaxService;
import tmax.webt.WebtException;

public class ToUpperService implements JtmaxService
{
    public BufferAccess service(BufferAccess request) throws WebtException
    {
        TuxBuffer buffer = (TuxBuffer) request;
        buffer.setString(buffer.getString().toUpperCase());
        return buffer;
    }

    /**
     * Holds nothing to release.
     */
    public void destroy()
    {
    }
}
