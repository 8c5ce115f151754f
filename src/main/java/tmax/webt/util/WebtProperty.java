/*
 * Loads properties like its parent class but rejects a key given twice. While load runs, put notes
 * the first key it finds already present, and load throws WebtConfigException naming that key only
 * after the whole stream has been read. A key already held before load started also counts as
 * given twice. Every entry is still stored, so on a duplicate the later value stays in the map.
 */
package tmax.webt.util;

import java.io.IOException;
import java.io.InputStream;

import tmax.webt.WebtConfigException;

/**
 * Properties whose load refuses a key given twice, once the whole file is read.
 */
public class WebtProperty extends java.util.Properties
{
    /**
     * True only while super.load runs, so put calls made outside load never record a duplicate.
     */
    private boolean loading;
    private String twice;

    public synchronized void load(InputStream in) throws IOException
    {
        loading = true;
        // Cleared so that a key recorded by an earlier load that threw is not reported again by
        // this one.
        twice = null;
        try {
            super.load(in);
        } finally {
            // Cleared in finally so that a failed read does not leave later put calls checking for
            // duplicates.
            loading = false;
        }
        if (twice != null) {
            throw new WebtConfigException("key '" + twice + "' is given twice");
        }
    }

    public synchronized Object put(Object key, Object value)
    {
        // Only the first duplicate is kept; the cast holds because Properties.load always puts
        // String keys.
        if (loading && twice == null && containsKey(key)) {
            twice = (String) key;
        }
        return super.put(key, value);
    }
}
