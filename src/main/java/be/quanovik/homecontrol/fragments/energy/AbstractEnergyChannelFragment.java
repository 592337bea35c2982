/*
 * Holds the channel that an energy child fragment shows, so the parent can swap it without knowing
 * which child it has.
 */
package be.quanovik.homecontrol.fragments.energy;

import be.quanovik.homecontrol.fragments.AbstractFragment;
import be.quanovik.homecontrol.models.EnergyChannel;

/**
 * Base of the energy child fragments that show one channel (live and history).
 */
public abstract class AbstractEnergyChannelFragment extends AbstractFragment {

    /**
     * The shown channel, or null when none is selected.
     */
    protected EnergyChannel channel;

    /**
     * Only stores the channel: it may be called before the fragment is attached. Subclasses
     * refresh their views after calling super.
     */
    public void swapChannel(EnergyChannel newChannel) {
        channel = newChannel;
    }
}
