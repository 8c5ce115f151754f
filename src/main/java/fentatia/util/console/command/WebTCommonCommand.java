package fentatia.util.console.command;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.MBeanServerConnection;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.Options;

/**
 * Base of the WebT and JTC console commands. The only server known is the one running in this
 * JVM, named by the JVM's runtime name, and its MBeans are on the platform MBean server.
 */
public abstract class WebTCommonCommand {

    public abstract String[] getAliases();

    public abstract String getName();

    public abstract String getSimpleDescription();

    public abstract Options getOptions();

    public abstract Result run(CommandLine cli, ConsoleContext context) throws CommandException;

    protected List<String> getAllServerNames() {
        List<String> names = new ArrayList<String>();
        names.add(getServerName());
        return names;
    }

    protected boolean checkServiceUp(String serverName) {
        return getServerName().equals(serverName);
    }

    protected void addNotServerRunningMessage(List<TabularData> data, String serverName) {
        TabularData table = new TabularData();
        table.setDisplayNames(new String[]{"KEY", "VALUE"});
        table.setPrintColumn(false);
        table.setHeader(serverName);
        table.addRow(new Object[]{serverName, "server is not running"});
        data.add(table);
    }

    protected MBeanServerConnection getMBeanServerConnection(String serverName) {
        return ManagementFactory.getPlatformMBeanServer();
    }

    protected TabularData createDefaultTable(String title, String serverName) {
        return createDefaultTable(title, serverName, null);
    }

    /**
     * The header is the title followed by the server and, when given, the domain, e.g.
     * "LOCAL INFORMATION [server 123@host, domain LA]".
     */
    protected TabularData createDefaultTable(String title, String serverName, String domainName) {
        TabularData table = new TabularData();
        table.setDisplayNames(new String[]{"KEY", "VALUE"});
        table.setPrintColumn(false);
        String header = title.trim() + " [server " + serverName;
        if (domainName != null) {
            header += ", domain " + domainName;
        }
        table.setHeader(header + "]");
        return table;
    }

    private static String getServerName() {
        return ManagementFactory.getRuntimeMXBean().getName();
    }
}
