/*
 * Checks two things on HomeFragment: its usage text follows stored live values for the first
 * channel, and clicking its second child toggles a muted preference. Storing, starting and polling
 * use the helpers shared from EnergyPageTest.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.fragments.home.HomeFragment;
import be.quanovik.homecontrol.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.show;
import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.startHome;
import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.storeChannel;
import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.storeLive;
import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.until;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In a process of its own: the home tile's loaders are the activity's, started on a fresh start. */
@RunWith(RobolectricTestRunner.class)
public class EnergyHomeTileTest {

    /** The home tile shows the first channel's live usage; the mute toggle flips its pref. */
    @Test
    public void homeTileAndMuteToggle() throws Exception {
        storeChannel(0, "Total", 0, 0, 1);
        HomeActivity activity = startHome();
        // Stored after the activity starts, so the text can only come from the activity's loaders
        // picking up the new row.
        storeLive(0, 850);
        HomeFragment home = new HomeFragment();
        show(activity, home);
        final TextView usage = home.getView().findViewById(R.id.txt_usage);
        // 850 W is shown in watts. After 1500 is stored the text switches to kilowatts with three
        // decimals, "1.500 kW".
        until(() -> "850 W".contentEquals(usage.getText()));
        storeLive(0, 1500);
        until(() -> "1.500 kW".contentEquals(usage.getText()));

        // The mute control is taken by position, the second child of the fragment's root view.
        View mute = ((ViewGroup) home.getView()).getChildAt(1);
        mute.performClick();
        // A default of false means a true result proves the click wrote the preference.
        assertTrue(ResourceUtils.getNacsSharedPreferences(activity).getBoolean("nacs_ringtone_muted", false));
        mute.performClick();
        // A default of true here means false can only come from the second click writing it.
        assertFalse(ResourceUtils.getNacsSharedPreferences(activity).getBoolean("nacs_ringtone_muted", true));
    }

}
