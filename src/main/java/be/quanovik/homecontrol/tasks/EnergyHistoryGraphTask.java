/*
 * Abstract background task that holds the parameters used by the data-check and conversion tasks:
 * context, channel, period, graph period, graph type, the two timestamp pairs and the system
 * string. Subclasses read the protected final fields directly and add their own doInBackground and
 * listener. The constructor only stores the values and writes them to the DB_READ debug log.
 */
package be.quanovik.homecontrol.tasks;

import android.content.Context;
import android.os.AsyncTask;

import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.utils.log.NikoLog;
import be.quanovik.homecontrol.utils.log.Topic;

import java.util.Date;

public abstract class EnergyHistoryGraphTask<Params, Progress, Result>
        extends AsyncTask<Params, Progress, Result> {

    /**
     * One tag is shared by all subclasses, so their log lines appear under the same name.
     */
    protected static final String TAG = "EnergyHistoryGraphTask";
    protected final Context context;
    protected final Constants.Period period;
    protected final Constants.GraphPeriod graphPeriod;
    protected final Constants.GraphType graphType;
    protected final EnergyChannel channel;
    protected final long startTimestamp;
    protected final long endTimestamp;
    /**
     * EnergyHistoryGraphDataCheck and EnergyHistoryGraphDataConversion read from
     * previousStartTimestamp up to endTimestamp, exclusive.
     */
    protected final long previousStartTimestamp;
    protected final long previousEndTimestamp;

    protected final String system;

    public EnergyHistoryGraphTask(final Context context, final EnergyChannel channel,
            final Constants.Period period, final Constants.GraphPeriod graphPeriod,
            final Constants.GraphType graphType, final long startTimestamp, final long previousStartTimestamp,
            final long endTimestamp, final long previousEndTimestamp, final String system) {
        this.context = context;
        this.period = period;
        this.graphPeriod = graphPeriod;
        this.graphType = graphType;
        this.channel = channel;
        this.startTimestamp = startTimestamp;
        this.previousStartTimestamp = previousStartTimestamp;
        this.endTimestamp = endTimestamp;
        this.previousEndTimestamp = previousEndTimestamp;
        this.system = system;

        // The channel must not be null: its name and id are read while building this message, so a
        // null channel throws NullPointerException from the constructor.
        NikoLog.d(Topic.DB_READ,
                TAG,
                "period = " + period + "\n" +
                        "graphPeriod = " + graphPeriod + "\n" +
                        "graphType = " + graphType + "\n" +
                        "channel = " + channel.getName() + " ; id = " + channel.getId() + "\n" +
                        "startTimestamp = " + new Date(startTimestamp) + "\n" +
                        "previousStartTimestamp = " + new Date(previousStartTimestamp) + "\n" +
                        "endTimestamp = " + new Date(endTimestamp) + "\n" +
                        "previousEndTimestamp = " + new Date(previousEndTimestamp) + "\n" +
                        "startTimestamp = " + new Date(startTimestamp) + "\n" +
                        "system = " + system);
    }
}
