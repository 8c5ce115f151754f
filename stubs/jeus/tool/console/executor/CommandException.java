// Stand-in for the hosting server's console: the failure of a console command.
package jeus.tool.console.executor;

public class CommandException extends Exception
{
    public CommandException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
