/*
 * A ConnectionInfo snapshot extended with command-service status, connection type, an optional
 * gateway discovery event and its creation time, usable as a history element. The public
 * constructors copy type, name and quality from an existing connection. The second one copies a
 * prior snapshot's status and connection type but takes a new gateway and a new timestamp.
 * getPrintableString renders one log line, and toString gives a full field dump.
 */
package be.quanovik.homecontrol.support;

import android.net.ConnectivityManager;

import be.quanovik.homecontrol.commandservice.service.AbstractCommandService.Status;
import be.quanovik.homecontrol.nacs.gateway.GatewayFinderEvent;
import be.quanovik.homecontrol.network.ConnectionInfo;
import be.quanovik.homecontrol.network.NikoNetworkManager.CONNECTION_TYPE;

import java.text.DateFormat;
import java.util.Date;

public class SupportConnectionInfo extends ConnectionInfo implements IHistoryElement
{

    private final Status STATUS;
    private final CONNECTION_TYPE CONNECTION_TYPE;
    private final GatewayFinderEvent GATEWAY;
    private final long TIME;

    private SupportConnectionInfo(int pType, String pName, int quality, CONNECTION_TYPE connectionType,
                                  Status status, GatewayFinderEvent gateway)
    {
        super(pType, pName, quality);
        this.STATUS = status;
        this.CONNECTION_TYPE = connectionType;
        this.GATEWAY = gateway;
        // Time is taken at construction, so a copy made with a gateway carries a later timestamp
        // than its source.
        TIME = System.currentTimeMillis();
    }

    public SupportConnectionInfo(ConnectionInfo info, CONNECTION_TYPE connectionType, Status status,
                                 GatewayFinderEvent gateway)
    {
        this(info.TYPE, info.NAME, info.QUALITY, connectionType, status, gateway);
    }


    public SupportConnectionInfo(SupportConnectionInfo info, GatewayFinderEvent gateway)
    {
        this(info.TYPE, info.NAME, info.QUALITY, info.CONNECTION_TYPE, info.STATUS, gateway);
    }

    @Override
    public String toString()
    {
        // A missing gateway, or one with a null name, prints as "not found".
        String gateway = "not found";
        if (GATEWAY != null && GATEWAY.name != null)
        {
            gateway = GATEWAY.name;
        }
        return "SuportConnecionInfo{" +
                "TYPE=" + TYPE +
                ", QUALITY=" + QUALITY +
                ", NAME='" + NAME + '\'' +
                ", status=" + STATUS +
                ", connectionType=" + CONNECTION_TYPE +
                ", gatewayName=" + gateway +
                ", time=" + new Date(TIME) +
                '}';
    }

    @Override
    public long getTimeStamp()
    {
        return TIME;
    }

    @Override
    public String getPrintableString(DateFormat DATE_FORMAT)
    {
        StringBuilder b = new StringBuilder();
        b.append(DATE_FORMAT.format(new Date(getTimeStamp())) + ": " + NAME + ", status :" + STATUS);
        // Strength is shown only for WiFi; for example, quality 3 prints ", Strength: 3/5".
        if (TYPE == ConnectivityManager.TYPE_WIFI)
        {
            b.append(", Strength: " + QUALITY + "/5");
        }

        // Gateway name and address are added only when a gateway with a non-null name is attached.
        if (GATEWAY != null && GATEWAY.name != null)
        {
            b.append(", Gateway found: " + GATEWAY.name + " on address " + GATEWAY.address);
        }

        return b.toString();
    }
}
