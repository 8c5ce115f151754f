/*
 * Wraps a failure of an outside resource, with TP error number -1.
 */
package tmax.webt.external;

import tmax.webt.WebtException;

public class WebtExternalResourceException extends WebtException
{
    public WebtExternalResourceException(String message, Throwable cause)
    {
        // -1 is the same number WebtException reports when none is given.
        super(-1, message, cause);
    }
}
