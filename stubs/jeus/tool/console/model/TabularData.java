// Stand-in for the hosting server's console: one table of a command result.
package jeus.tool.console.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A header, column names (printed only when printColumn is set) and rows of cells.
 */
public class TabularData
{
    private String header;
    private String[] displayNames;
    private boolean printColumn;
    private final List<Object[]> rows = new ArrayList<Object[]>();

    public void setHeader(String header)
    {
        this.header = header;
    }

    public String getHeader()
    {
        return header;
    }

    public void setDisplayNames(String[] displayNames)
    {
        this.displayNames = displayNames;
    }

    public String[] getDisplayNames()
    {
        return displayNames;
    }

    public void setPrintColumn(boolean printColumn)
    {
        this.printColumn = printColumn;
    }

    public boolean isPrintColumn()
    {
        return printColumn;
    }

    public void addRow(Object[] row)
    {
        rows.add(row);
    }

    public List<Object[]> getRows()
    {
        return rows;
    }
}
