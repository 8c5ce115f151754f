// Stand-in for an application's EJB: REVERSE answers the request string reversed.
package standin;

import tmax.jtc.io.TuxBuffer;

public class ReverseBean
{
    public TuxBuffer reverse(TuxBuffer request)
    {
        request.setString(new StringBuilder(request.getString()).reverse().toString());
        return request;
    }
}
