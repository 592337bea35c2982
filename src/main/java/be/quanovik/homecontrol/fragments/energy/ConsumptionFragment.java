package be.quanovik.homecontrol.fragments.energy;

/**
 * The energy page that the navigation opens (tabs, drawer and the touch panel's energy button).
 * All of its work is done by EnergyFragment. EnergyHistoryGraphFragment looks for this class among
 * the activity's fragments to report loaded history.
 */
public class ConsumptionFragment extends EnergyFragment {
}
