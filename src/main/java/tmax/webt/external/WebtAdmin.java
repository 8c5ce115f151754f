/*
 * A bean holding five pool and field settings. The management interface exposes only the getters,
 * so the management view can read these values but not change them through that interface. The
 * setters are plain Java calls for whoever loads the settings. Nothing here checks or uses the
 * values.
 */
package tmax.webt.external;

/**
 * Holds the pool monitor settings, the field definition file and autoclose as WebtProperties
 * read them, for the management view.
 */
public class WebtAdmin implements WebtAdminMBean
{
    private boolean checkAlive;
    private boolean failBack;
    private int interval;
    private String fdlFile;
    private boolean autoClose;

    public boolean isCheckAlive()
    {
        return checkAlive;
    }

    public void setCheckAlive(boolean checkAlive)
    {
        this.checkAlive = checkAlive;
    }

    public boolean isFailBack()
    {
        return failBack;
    }

    public void setFailBack(boolean failBack)
    {
        this.failBack = failBack;
    }

    public int getInterval()
    {
        return interval;
    }

    public void setInterval(int interval)
    {
        this.interval = interval;
    }

    public String getFdlFile()
    {
        return fdlFile;
    }

    public void setFdlFile(String fdlFile)
    {
        this.fdlFile = fdlFile;
    }

    public boolean isAutoClose()
    {
        return autoClose;
    }

    public void setAutoClose(boolean autoClose)
    {
        this.autoClose = autoClose;
    }
}
