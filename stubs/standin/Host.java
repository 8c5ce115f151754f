// Stand-in for the hosting application server: starts the library and runs console lines.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

import javax.naming.Context;

import jeus.tool.console.executor.CommandException;
import jeus.tool.console.executor.ConsoleContext;
import jeus.tool.console.model.Result;
import jeus.tool.console.model.TabularData;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.ParseException;

import fentatia.util.console.command.JtcAdminCommand;
import tmax.jtc.TuxService;
import tmax.jtc.TuxServiceException;
import tmax.jtc.TuxedoManager;
import tmax.jtc.io.TuxBuffer;
import tmax.webt.WebtException;
import tmax.webt.util.WebtProperties;

/**
 * java standin.Host path/to/webt.properties, then one command a line on standard input:
 * "jtcadmin [options]", "call SERVICE TEXT", "quit". Output is plain lines, no prompt.
 */
public class Host
{
    public static void main(String[] args) throws IOException
    {
        if (args.length != 1) {
            System.out.println("usage: java standin.Host <webt.properties path>");
            System.exit(1);
        }
        System.setProperty("webt.properties", args[0]);
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, NamingFactory.class.getName());
        WebtProperties.initProperties();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.equals("quit")) {
                break;
            }
            else if (line.equals("jtcadmin") || line.startsWith("jtcadmin ")) {
                jtcadmin(line.substring("jtcadmin".length()).trim());
            }
            else if (line.startsWith("call ")) {
                String[] words = line.split("\\s+", 3);
                call(words[1], words.length > 2 ? words[2] : "");
            }
            else if (line.length() > 0) {
                System.out.println("unknown command: " + line);
            }
        }

        if (TuxedoManager.getManager() != null) {
            TuxedoManager.getManager().shutdown();
        }
        System.exit(0);
    }

    private static void jtcadmin(String options)
    {
        JtcAdminCommand command = new JtcAdminCommand();
        String[] words = options.length() == 0 ? new String[0] : options.split("\\s+");
        try {
            CommandLine cli = new DefaultParser().parse(command.getOptions(), words);
            print(command.run(cli, new ConsoleContext()));
        }
        catch (ParseException e) {
            System.out.println("error: " + e.getMessage());
        }
        catch (CommandException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    /**
     * Each table: its header, the column names when printed, then one line a row; cells are
     * separated by a tab and a blank line ends the table.
     */
    private static void print(Result result)
    {
        List<TabularData> tables = result.getData();
        if (tables == null) {
            return;
        }
        for (TabularData table : tables) {
            if (table == null) {
                continue;
            }
            System.out.println(table.getHeader());
            if (table.isPrintColumn()) {
                System.out.println(String.join("\t", table.getDisplayNames()));
            }
            for (Object[] row : table.getRows()) {
                StringBuilder buf = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) {
                        buf.append('\t');
                    }
                    buf.append(row[i]);
                }
                System.out.println(buf);
            }
            System.out.println();
        }
    }

    private static void call(String service, String text)
    {
        if (TuxedoManager.getManager() == null) {
            System.out.println("error: JTC is not started");
            return;
        }
        try {
            TuxService svc = new TuxService(null, service);
            TuxBuffer buf = svc.createStringBuffer();
            buf.setString(text);
            TuxBuffer reply = svc.tpcall(buf, 0);
            System.out.println(reply.getString());
        }
        catch (TuxServiceException e) {
            System.out.println("error " + e.getTPError() + ": " + e.getMessage()
                    + " (urcode " + e.getUrcode() + ")");
        }
        catch (WebtException e) {
            System.out.println("error " + e.getTPError() + ": " + e.getMessage());
        }
    }
}
