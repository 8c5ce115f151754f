/*
 * Journal that buffers formatted lines and writes them to a dated file, or straight to a console
 * when no directory is set. changeConfig closes any open file and opens a new one. write rolls to
 * a new file whenever the formatted date changes. flush empties the buffer into the open file. A
 * static list of journals with open files lets a shutdown hook flush all of them.
 */
package tmax.webt.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tmax.common.util.logging.Journal;
import tmax.webt.io.WebtLogger;

/**
 * Writes "[yyyy.MM.dd HH:mm:ss:SSS] message" lines to dir/file, with the date of
 * log.file.date.format in the file name, or to the console when no directory is set.
 */
public class WebtJournal implements Journal
{
    /**
     * Journals are added to this list in openFile and removed in closeFile, so the hook flushes
     * only journals with a file open.
     */
    private static final List openFiles = new ArrayList();

    static {
        // The hook copies the list and then flushes outside the list lock. closeFile takes the
        // journal lock and then the list lock, so flushing while holding the list lock would take
        // the two locks in the opposite order.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                Object[] journals;
                synchronized (openFiles) {
                    journals = openFiles.toArray();
                }
                for (int i = 0; i < journals.length; i++) {
                    ((WebtJournal) journals[i]).flush();
                }
            }
        });
    }

    private final String name;
    private final PrintWriter console;
    private Writer out;
    /**
     * Holds lines until their length reaches bufSize characters. A bufSize of 0 or less flushes
     * after every line.
     */
    private final StringBuffer pending = new StringBuffer();
    private int level = WebtLogger.INFO;
    private String dir;
    private String fileName;
    private String dateFormat = WebtProperties.DEFAULT_DATE_FORMAT;
    private int bufSize = WebtProperties.DEFAULT_LOG_BUFFER_SIZE;
    private int validDays = WebtProperties.DEFAULT_VALID_DAY;
    /**
     * Holds the date string of the open file. write compares it with the current date to decide
     * when to roll over.
     */
    private String fileDate;
    /**
     * SimpleDateFormat is not thread-safe, and this one is used only inside the synchronized
     * write.
     */
    private final SimpleDateFormat lineFormat = new SimpleDateFormat(WebtProperties.DEFAULT_LOG_FORMAT);

    public WebtJournal(String name, PrintWriter out)
    {
        this.name = name;
        this.console = out == null ? new PrintWriter(System.out, true) : out;
    }

    public synchronized void changeConfig(String dir, String file, int bufSize, int validDays,
                                          String dateFormat, int level)
    {
        // The old file is closed first so that its held lines are flushed to it. A null dir leaves
        // the journal writing to the console.
        closeFile();
        this.dir = dir;
        this.fileName = file;
        this.bufSize = bufSize;
        this.validDays = validDays;
        this.dateFormat = dateFormat;
        this.level = level;
        if (dir != null) {
            openFile(new Date());
        }
    }

    private void openFile(Date now)
    {
        fileDate = new SimpleDateFormat(dateFormat).format(now);
        File directory = new File(dir);
        directory.mkdirs();
        try {
            // The file is opened in append mode, so reopening it on the same date adds to it. If
            // opening fails, out stays null and later lines go to the console.
            out = new FileWriter(new File(directory, datedName(fileDate)), true);
            synchronized (openFiles) {
                openFiles.add(this);
            }
        } catch (IOException e) {
            out = null;
            console.println("cannot open log file in " + dir + " : " + e);
        }
        // Old files are swept on every open, which means on each config change and each date
        // rollover.
        removeOldFiles(directory);
    }

    private void closeFile()
    {
        if (out != null) {
            flush();
            try {
                out.close();
            } catch (IOException e) {}
            out = null;
            synchronized (openFiles) {
                openFiles.remove(this);
            }
        }
    }

    /** webt.log with date 12182026 gives webt_12182026.log */
    private String datedName(String date)
    {
        int dot = fileName.lastIndexOf('.');
        return dot < 0 ? fileName + "_" + date : fileName.substring(0, dot) + "_" + date + fileName.substring(dot);
    }

    private void removeOldFiles(File directory)
    {
        File[] files = directory.listFiles();
        // A validDays of 0 or less turns off deletion.
        if (validDays <= 0 || files == null) {
            return;
        }
        int dot = fileName.lastIndexOf('.');
        String prefix = (dot < 0 ? fileName : fileName.substring(0, dot)) + "_";
        String suffix = dot < 0 ? "" : fileName.substring(dot);
        // The long literal prevents int overflow: from 25 days up, validDays * 86400000 would
        // exceed Integer.MAX_VALUE. For example, 7 days gives a limit 604800000 ms before now.
        long limit = System.currentTimeMillis() - validDays * 86400000L;
        for (int i = 0; i < files.length; i++) {
            String fname = files[i].getName();
            // Any file with the same stem and "_" prefix and the same extension counts as one of
            // this journal's files, whatever follows the underscore.
            if (fname.startsWith(prefix) && fname.endsWith(suffix) && files[i].lastModified() < limit) {
                files[i].delete();
            }
        }
    }

    private synchronized void write(String message, Throwable t)
    {
        Date now = new Date();
        // How often files roll over follows dateFormat. A format that changes only at midnight
        // gives daily files.
        if (dir != null && !new SimpleDateFormat(dateFormat).format(now).equals(fileDate)) {
            closeFile();
            openFile(now);
        }
        StringWriter line = new StringWriter();
        PrintWriter writer = new PrintWriter(line);
        writer.println(lineFormat.format(now) + " " + message);
        if (t != null) {
            t.printStackTrace(writer);
        }
        writer.flush();
        // Console output is written and flushed at once. It is never buffered in pending.
        if (out == null) {
            console.print(line);
            console.flush();
            return;
        }
        pending.append(line);
        if (pending.length() >= bufSize) {
            flush();
        }
    }

    /**
     * Writes the lines held for the log file.
     */
    public synchronized void flush()
    {
        if (out != null && pending.length() > 0) {
            try {
                out.write(pending.toString());
                out.flush();
            } catch (IOException e) {
                console.println("cannot write log file in " + dir + " : " + e);
            }
            // pending is cleared even after a write error, so the lines that failed are dropped.
            pending.setLength(0);
        }
    }

    public boolean isLoggable(int level)
    {
        // For example, with level INFO (700), a debug call (500) is skipped and a severe call
        // (1000) is written.
        return level >= this.level;
    }

    public void dev(String message)
    {
        if (isLoggable(WebtLogger.DEV)) write(message, null);
    }

    public void debug(String message)
    {
        debug(message, null);
    }

    public void debug(String message, Throwable t)
    {
        if (isLoggable(WebtLogger.DEBUG)) write(message, t);
    }

    public void info(String message)
    {
        info(message, null);
    }

    public void info(String message, Throwable t)
    {
        if (isLoggable(WebtLogger.INFO)) write(message, t);
    }

    public void log(String message)
    {
        // log writes at info level.
        info(message, null);
    }

    public void log(String message, Throwable t)
    {
        info(message, t);
    }

    public void severe(String message, Throwable t)
    {
        if (isLoggable(WebtLogger.SEVERE)) write(message, t);
    }

    public void directLog(String message)
    {
        // directLog skips the level check and always writes.
        write(message, null);
    }

    public void directLog(String message, Throwable t)
    {
        write(message, t);
    }

    public String getDir()
    {
        return dir;
    }

    public String getFileName()
    {
        return fileName;
    }

    public String getLogLevelString()
    {
        return WebtLogger.getLogLevelString(level);
    }

    public int getLogBufSize()
    {
        return bufSize;
    }

    public String getLogDateFormat()
    {
        return dateFormat;
    }

    public int getLogValidDays()
    {
        return validDays;
    }

    public String toString()
    {
        return "\tjournal " + name + " : dir=" + dir + ", file=" + fileName + ", level=" + getLogLevelString()
            + ", bufsize=" + bufSize + ", valid days=" + validDays + ", date format=" + dateFormat;
    }
}
