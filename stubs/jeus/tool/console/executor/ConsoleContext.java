// Stand-in for the hosting server's console: the context a console command runs in.
package jeus.tool.console.executor;

public class ConsoleContext
{
}
