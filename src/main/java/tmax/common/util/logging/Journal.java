package tmax.common.util.logging;

/**
 * Levels are ints; a message is written when its level is at least the journal's level:
 * dev -2147483647, debug 500, info 700, severe 1000.
 */
public interface Journal
{
    boolean isLoggable(int level);

    void dev(String message);

    void debug(String message);

    void debug(String message, Throwable t);

    void info(String message);

    void info(String message, Throwable t);

    void log(String message);

    void log(String message, Throwable t);

    void severe(String message, Throwable t);

    /** Written whatever the level is. */
    void directLog(String message);

    void directLog(String message, Throwable t);
}
