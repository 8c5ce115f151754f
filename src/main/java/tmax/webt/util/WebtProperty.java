package tmax.webt.util;

import java.io.IOException;
import java.io.InputStream;

import tmax.webt.WebtConfigException;

/**
 * Properties whose load refuses a key given twice.
 */
public class WebtProperty extends java.util.Properties
{
    private boolean loading;

    public synchronized void load(InputStream in) throws IOException
    {
        loading = true;
        try {
            super.load(in);
        } finally {
            loading = false;
        }
    }

    public synchronized Object put(Object key, Object value)
    {
        if (loading && containsKey(key)) {
            throw new WebtConfigException("key '" + key + "' is given twice");
        }
        return super.put(key, value);
    }
}
