package tmax.jtc;

/**
 * Receives replies of calls made without waiting.
 */
public interface TuxAsyncMsgListener
{
}
