/*
 * Starts the panel's home screen with the chime muted and a live energy value on channel 1. It
 * checks the mute icons, the energy text and the lower-casing of the day label, then follows the
 * energy button into HomeActivity and switches its tab to home.
 */
package be.quanovik.homecontrol.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.fragments.energy.ConsumptionFragment;
import be.quanovik.homecontrol.fragments.home.HomeFragment;
import be.quanovik.homecontrol.utils.ResourceUtils;

/** The touch panel's home screen (Touch1Activity) and the tabs it opens. */
@RunWith(RobolectricTestRunner.class)
public class Touch1ActivityTest {

    @Test
    public void homeScreenShowsClockEnergyAndMuteIconsAndOpensTabs() {
        // Uses commit rather than apply, so the muted flag is written before the activity is
        // built.
        ResourceUtils.getNacsSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putBoolean("nacs_chime_muted", true).commit();
        EnergyLiveBroadcaster.setChannelGlobal(1);
        // 2500 on channel 1, the global channel set just above, is shown on the tile as 2.500 kW.
        EnergyLiveBroadcaster.getInstance().setValue(2500, 1);

        Touch1Activity touch = Robolectric.buildActivity(Touch1Activity.class).setup().get();
        // Runs UI work posted to the main looper before the views are inspected.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, touch.findViewById(R.id.ico_gong).getVisibility());
        // Muted: the gong icon shows and the ring icon is hidden but still takes its space.
        assertEquals(View.INVISIBLE, touch.findViewById(R.id.ico_ring).getVisibility());
        assertEquals("2.500 kW", ((TextView) touch.findViewById(R.id.energy_textview)).getText().toString());
        TextView day = touch.findViewById(R.id.txt_day);
        // The label lower-cases any text set on it, so a direct setText shows what a clock tick
        // would produce.
        day.setText("Monday 3 March"); // a clock tick
        assertEquals("monday 3 march", day.getText().toString());

        touch.findViewById(R.id.btn_energy).performClick();
        // The click only records the intent; HomeActivity is built from it next.
        Intent open = shadowOf(touch).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), open.getComponent().getClassName());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, open).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Opened from the energy button, HomeActivity must start on ConsumptionFragment with its
        // energy tab selected.
        assertTrue(home.get().getCurrentFragment() instanceof ConsumptionFragment);
        assertTrue(home.get().findViewById(R.id.btn_energy).isSelected());

        home.get().findViewById(R.id.btn_home).performClick();
        // The tab switch is posted, so the looper is idled before the current fragment is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(home.get().getCurrentFragment() instanceof HomeFragment);
        assertTrue(home.get().findViewById(R.id.btn_home).isSelected());
        // The home fragment carries the energy tile, found by txt_usage.
        assertNotNull(home.get().findViewById(R.id.txt_usage)); // the energy tile
    }
}
