/*
 * Checked exception that carries only a message.
 */
package tmax.jtmax.engine;

public class StartingException extends Exception
{
    public StartingException(String message)
    {
        super(message);
    }
}
