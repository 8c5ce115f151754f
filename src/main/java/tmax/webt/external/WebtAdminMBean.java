package tmax.webt.external;

/**
 * The WebT pool settings the management view shows.
 */
public interface WebtAdminMBean
{
    boolean isCheckAlive();

    boolean isFailBack();

    int getInterval();

    String getFdlFile();

    boolean isAutoClose();
}
