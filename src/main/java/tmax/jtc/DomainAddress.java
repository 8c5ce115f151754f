/*
 * An immutable host and port of a remote domain with an interval and a flag marking the main
 * address; the three-argument constructor always makes a mirror. Example: main "host" 7000 prints
 * "host:7000", a mirror prints "host:7000 (mirror)".
 */
package tmax.jtc;

public class DomainAddress
{
    private final String address;
    private final int port;
    private final int interval;
    private final boolean mainAddress;

    public DomainAddress(String address, int port, int interval, boolean mainAddress)
    {
        this.address = address;
        this.port = port;
        this.interval = interval;
        this.mainAddress = mainAddress;
    }

    public DomainAddress(String address, int port, int interval)
    {
        this(address, port, interval, false);
    }

    public String getAddress() { return address; }
    public int getPort() { return port; }
    public int getInterval() { return interval; }
    public boolean isMainAddress() { return mainAddress; }

    public String toString()
    {
        return address + ":" + port + (mainAddress ? "" : " (mirror)");
    }
}
