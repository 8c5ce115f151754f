/*
 * Runs a Runnable in whatever way the implementation chooses.
 */
package tmax.webt.util;

public interface Executor
{
    void execute(Runnable work);
}
