package tmax.webt.util;

/**
 * Makes the one journal that writes to the configured file; every name served by this factory
 * shares it, so a change of its settings reaches all of them.
 */
public class WebtJournalFactory
{
    private final WebtJournal journal;

    public WebtJournalFactory(int level, String dir, String file, int bufSize, int validDays, String dateFormat)
    {
        journal = new WebtJournal(file, null);
        journal.changeConfig(dir, file, bufSize, validDays, dateFormat, level);
    }

    public WebtJournal getJournal()
    {
        return journal;
    }
}
