package tmax.webt;

/**
 * A named group of connections; the type is "shared" or "clustered".
 */
public abstract class WebtConnectionGroup
{
    protected final String name;
    private final String type;

    protected WebtConnectionGroup(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }

    public String toString()
    {
        return type + " connection group [" + name + "]";
    }
}
