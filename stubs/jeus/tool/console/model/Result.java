// Stand-in for the hosting server's console: the tables a console command returns.
package jeus.tool.console.model;

import java.util.List;

public class Result
{
    private List<TabularData> data;

    public void setData(List<TabularData> data)
    {
        this.data = data;
    }

    public List<TabularData> getData()
    {
        return data;
    }
}
