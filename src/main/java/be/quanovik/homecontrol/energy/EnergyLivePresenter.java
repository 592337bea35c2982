/*
 * Holds the one channel that EnergyLiveView shows and reads that channel's values from the live
 * broadcaster singleton on every call, caching nothing. A channel without any value yet gives an
 * empty list, so the view draws only its header.
 */
package be.quanovik.homecontrol.energy;

import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.models.EnergyChannel;

import java.util.ArrayList;
import java.util.List;

/**
 * Supplies EnergyLiveView with the live values of one channel. The values are read from
 * EnergyLiveBroadcaster on every call, so each redraw shows the newest ones.
 */
public class EnergyLivePresenter {

    private EnergyChannel channel;

    /**
     * @param channel the channel to show, or null for none.
     */
    public void swapChannel(EnergyChannel channel) {
        // Takes effect at the next getMeasurements call.
        this.channel = channel;
    }

    public EnergyChannel getChannel() {
        return channel;
    }

    /**
     * Returns a copy of the channel's recent values, oldest first, or an empty list when there is
     * no channel or it has no value yet.
     */
    public List<LiveMeasurement> getMeasurements() {
        // No channel gives an empty list, not null, so callers can always iterate.
        if (channel == null) {
            return new ArrayList<>();
        }
        EnergyLiveBroadcaster broadcaster = EnergyLiveBroadcaster.getInstance();
        // getValueList fails for a channel that never received a value.
        if (broadcaster.getlive(channel.getId()) == EnergyLiveBroadcaster.NO_VALUE) {
            return new ArrayList<>();
        }
        return broadcaster.getValueList(channel.getId());
    }
}
