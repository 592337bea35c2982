/*
 * Value pair of a discovery service type and name. Equality and hashing use both fields, so
 * History can remove a device by building an equal new instance.
 */
package be.quanovik.homecontrol.support;

public class DiscoveredNetworkDevice
{
    public final String type;
    public final String name;

    public DiscoveredNetworkDevice(String type, String name)
    {
        this.type = type;
        this.name = name;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final DiscoveredNetworkDevice that = (DiscoveredNetworkDevice) o;

        // A null field is equal only to a null field, so two devices that both have a null name
        // still match on that field.
        if (name != null ? !name.equals(that.name) : that.name != null)
        {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null)
        {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {
        // Combines type and then name with the usual 31 multiplier, with null counting as 0, which
        // keeps it consistent with equals.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return "DiscoveredNetworkDevice{" +
                "type='" + type + '\'' +
                ", name='" + name + '\'' +
                '}';
    }
}
