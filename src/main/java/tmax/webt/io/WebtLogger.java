/*
 * Serves Journal instances by name and converts log levels between names and numbers. Factories
 * are kept in a static table with a default factory as fallback. The console journal is made
 * lazily the first time there is neither. The getters and setters share a class lock, so a factory
 * change is seen as a whole by the lookups.
 */
package tmax.webt.io;

import java.io.PrintWriter;
import java.util.Hashtable;
import java.util.Map;

import tmax.common.util.logging.Journal;
import tmax.webt.util.WebtJournal;
import tmax.webt.util.WebtJournalFactory;

/**
 * Gives journals by name: the factory registered for the name, else the default factory, else one
 * console journal.
 */
public class WebtLogger
{
    /**
     * DEV is one above Integer.MIN_VALUE, so a journal set to DEV passes every named level.
     */
    public static final int DEV    = -2147483647;
    public static final int DEBUG  = 500;
    public static final int INFO   = 700;
    public static final int SEVERE = 1000;

    private static final String[] LEVEL_NAMES = {"dev", "debug", "info", "severe"};
    /**
     * LEVELS is parallel to LEVEL_NAMES, and each name maps to the number at the same index.
     */
    private static final int[] LEVELS = {DEV, DEBUG, INFO, SEVERE};

    /**
     * A Hashtable rejects null keys and values, which is one reason a null factory removes the
     * entry instead of storing it.
     */
    private static final Map factories = new Hashtable();
    private static WebtJournalFactory defaultFactory;
    private static WebtJournal console;

    public static synchronized void setDefaultFactory(WebtJournalFactory factory)
    {
        defaultFactory = factory;
    }

    /**
     * A null factory registers the name for the default factory.
     */
    public static synchronized void addFactory(String key, WebtJournalFactory factory)
    {
        if (factory == null) {
            factories.remove(key);
        } else {
            factories.put(key, factory);
        }
    }

    public static synchronized Journal getLogger(String name)
    {
        // The lookup order is the name's own factory, then the default factory, then the console.
        // For example, an unregistered name with no default factory set gets the console journal.
        WebtJournalFactory factory = (WebtJournalFactory) factories.get(name);
        if (factory == null) {
            factory = defaultFactory;
        }
        return factory == null ? getConsole() : factory.getJournal();
    }

    public static synchronized Journal getDefaultLogger()
    {
        return defaultFactory == null ? getConsole() : defaultFactory.getJournal();
    }

    /**
     * This is called only from the synchronized getters, so one console journal is created and
     * then reused.
     */
    private static WebtJournal getConsole()
    {
        if (console == null) {
            console = new WebtJournal("console", new PrintWriter(System.out, true));
        }
        return console;
    }

    /**
     * An unknown name gives the info level.
     */
    public static int getLogLevel(String level)
    {
        for (int i = 0; i < LEVEL_NAMES.length; i++) {
            // The name is trimmed and compared without case, so " Debug " gives 500. A null level
            // throws NullPointerException at trim.
            if (LEVEL_NAMES[i].equalsIgnoreCase(level.trim())) {
                return LEVELS[i];
            }
        }
        return INFO;
    }

    public static String getLogLevelString(int level)
    {
        for (int i = 0; i < LEVELS.length; i++) {
            if (LEVELS[i] == level) {
                return LEVEL_NAMES[i];
            }
        }
        // A number with no name, such as 600, comes back as its digits, "600".
        return String.valueOf(level);
    }
}
