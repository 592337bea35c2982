/*
 * Adds a Date view of the stored timestamp to the EnergyLive model.
 */
package be.quanovik.homecontrol.energy;

import be.quanovik.homecontrol.models.EnergyLive;

import java.util.Date;

/**
 * One live power value of a channel (W, negative for solar), as kept by EnergyLiveBroadcaster or
 * read from an "energylive" row.
 */
public class LiveMeasurement extends EnergyLive {

    public Date getTimestampDate() {
        // Date reads the value as milliseconds since the epoch, so the result is only right when
        // getTimestamp holds milliseconds.
        return new Date(getTimestamp());
    }
}
