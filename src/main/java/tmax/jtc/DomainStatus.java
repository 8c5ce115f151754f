/*
 * Link states of a remote domain, each with the fixed number that getStatus reports.
 */
package tmax.jtc;

public enum DomainStatus
{
    CLOSED(1), CONNECTING(2), CONNECTED(3);

    private final int value;

    private DomainStatus(int value)
    {
        this.value = value;
    }

    public int value()
    {
        return value;
    }
}
