package tmax.jtmax;

import tmax.common.BufferAccess;
import tmax.webt.WebtException;

/**
 * An inbound service: called once a request, then destroyed.
 */
public interface JtmaxService
{
    BufferAccess service(BufferAccess request) throws WebtException;

    void destroy();
}
