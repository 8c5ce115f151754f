package tmax.jtmax.engine;

import tmax.jtmax.JtmaxService;

/**
 * A service kept for the life of its domain, such as an EJB service.
 */
public interface JtmaxServiceHandle extends JtmaxService
{
}
