/*
 * Starts HomeController, then one HomeActivity, and drives all the energy steps in a single test
 * method, so each step starts from the page, selections and downloads the step before it left. The
 * controller records what it receives. The test counts listenergy commands in received() and
 * checks the start, end and channel of each getenergydata request. Progress dialogs are found
 * through ShadowDialog and polled until they show or close. The graphs on screen are reached
 * through the consumption page's child fragment, the history pager and its adapter.
 */
package be.quanovik.homecontrol.fragments.energy;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.adapters.energy.EnergyHistoryPagerAdapter;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyHistoryContentProvider;
import be.quanovik.homecontrol.contentproviders.TariffsContentProvider;
import be.quanovik.homecontrol.contentproviders.broadcasting.EnergyLiveBroadcaster;
import be.quanovik.homecontrol.energy.EnergyHelpView;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;
import be.quanovik.homecontrol.views.EnergyTextView;

import controller.HomeController;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static be.quanovik.homecontrol.fragments.energy.EnergyPageTest.drawnText;
import static be.quanovik.homecontrol.testing.TestApp.*;
import static org.junit.Assert.*;

/**
 * The energy jobs from HomeActivity connected to the stand-in controller, in one app start: the
 * touch panel's energy text, the page from the drawer with its choices and help, the history
 * download of a month page, its cost, another channel's download, and a download cancelled.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyConnectedTest {

    private HomeController controller;

    @After
    public void stopController() {
        // Stays null when the constructor or start() throws, so there is then nothing to stop.
        if (controller != null) controller.stop();
    }

    @Test
    public void energyAgainstController() throws Exception {
        controller = new HomeController().start();
        pastFirstRun(false);
        wifiConnected();
        final HomeActivity home = startHome().get();
        // The tariff wait follows the connection wait because the history conversion later splits
        // day rows by tariff.
        await("connected", 60000, () -> NikoNetworkManager.getInstance().getCommandServiceStatus() == AbstractCommandService.Status.CONNECTED);
        await("tariffs", 60000, () -> rows(TariffsContentProvider.CONTENT_URI, null) == 1);

        // Touch panel text: the global channel (type 0, energy 0) chosen after listenergy, its getlive value.
        await("global channel", 10000, () -> EnergyLiveBroadcaster.getChannelGlobal() == 0);
        // The view is attached to the activity's content so it receives the live value it waits
        // for below.
        final EnergyTextView text = new EnergyTextView(home);
        ((ViewGroup) home.findViewById(android.R.id.content)).addView(text);
        // Accepts whole watts such as "850 W" or kilowatts with three decimals such as "1.500 kW".
        // Any other format keeps the wait running until it times out.
        await("energy text", 10000, () -> text.getText().toString().matches("\\d+ W|\\d+\\.\\d{3} kW"));

        // Energy page from the drawer: asks listenergy itself, lists this controller's channels.
        int listed = Collections.frequency(controller.received(), "listenergy");
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_energy, 0);
        // The drawer action returns before the page is shown, so the page is polled for rather
        // than read at once.
        await("energy page", 5000, () -> shownPage(home) instanceof ConsumptionFragment);
        ConsumptionFragment page = (ConsumptionFragment) shownPage(home);
        final Spinner channels = page.getView().findViewById(R.id.spinner_energytype);
        await("channel list", 5000, () -> channels.getCount() == 4);
        // Exactly one more listenergy than before the drawer action shows that the page sent its
        // own request.
        assertEquals(listed + 1, Collections.frequency(controller.received(), "listenergy"));
        Spinner periods = page.getView().findViewById(R.id.spinner_period);
        Spinner graphTypes = page.getView().findViewById(R.id.spinner_graphtype);
        assertEquals(5, periods.getCount());
        assertEquals(2, graphTypes.getCount());
        // Asserted while the page still has its default period, before the month period is picked.
        assertFalse(graphTypes.isEnabled());
        String serial = ResourceUtils.getNhcSharedPreferences(home).getString(SharedPreferenceKeys.nhc_serial, null);
        // Only channel rows stored under the serial kept in the shared preferences are counted.
        // The serial is quoted into the selection as a string.
        assertEquals(4, rows(EnergyChannelsContentProvider.CONTENT_URI, "system = '" + serial + "'"));

        // History download of a month page with no data: the previous and current month of the
        // global channel and its solar yield channel, in parts of at most 31 days; the conversion
        // into day rows by tariff (readtariffdata: day and night zones); then the page shows them.
        periods.setSelection(3);
        awaitProgress();
        final View month = currentGraph(page);
        await("month graph", 60000, () -> month.getVisibility() == View.VISIBLE);
        Set<Integer> parts = new HashSet<>();
        for (JsonObject request : controller.requests("getenergydata")) {
            // Both ends are parsed as UTC, so the difference is whole days unless a part ends
            // mid-day. TimeUnit.toDays truncates, so 30 days and 23 hours counts as 30.
            long days = TimeUnit.MILLISECONDS.toDays(utc(request.get("end")) - utc(request.get("start")));
            assertTrue(days <= 31);
            // Packs channel and length into one number: channel 0 with 31 days gives 31, and
            // channel 2 with 31 days gives 231. The check below therefore needs a full 31-day part
            // for both channels.
            parts.add(request.get("channel").getAsInt() * 100 + (int) days);
        }
        assertTrue(parts.containsAll(Arrays.asList(31, 231)));
        for (int tariff = 0; tariff < 2; tariff++) {
            // Runs once for tariff 0 and once for tariff 1, so each tariff must have at least one
            // positive stored row.
            assertTrue(rows(EnergyHistoryContentProvider.CONTENT_URI, "channel = 0 AND period = 1 AND type = 0 AND value > 0 AND tariff = " + tariff) > 0);
        }
        // Proves the graph drew a total with a unit, for example "12,5 kWh".
        assertTrue(drawnText(shown(month)).stream().anyMatch(t -> t.matches("[\\d.,]+ [kM]Wh")));
        // Waits for the downloads started for neighbouring pages, so their progress dialogs are
        // not taken for the next step's dialog.
        settle();

        // Cost: the graph type's second entry; the page totals the stored cost rows in the currency.
        graphTypes.setSelection(1);
        // Gives the selection time to swap the visible graph before currentGraph reads it.
        run(200);
        final View cost = currentGraph(page);
        await("cost graph", 5000, () -> cost.getVisibility() == View.VISIBLE);
        // The amount must start with a digit from 1 to 9, so a zero total fails.
        assertTrue(drawnText(shown(cost)).stream().anyMatch(t -> t.matches("€ [1-9][\\d.,]*")));

        // Another channel on the month page: the page shown downloads and then shows that channel.
        channels.setSelection(1);
        // The dialog is kept so this very download can be waited on, whatever other dialog opens
        // later.
        Dialog download = awaitProgress();
        await("heat pump download", 60000, () -> !download.isShowing());
        final View heatPump = currentGraph(page);
        await("heat pump graph", 10000, () -> heatPump.getVisibility() == View.VISIBLE);
        // The selected position 1 and the channel id 1 are the same in this controller's list.
        assertEquals(1, currentPage(page).getChannel().getId());
        // The channel list delivered again (listenergy answered after a reconnect): the pages keep the picked channel.
        Cursor delivered = ((CursorAdapter) channels.getAdapter()).getCursor();
        // Calls the status handler directly, as a reconnect would. The cursor saved above lets the
        // wait detect the newly delivered cursor.
        page.onCommandServiceStatusChanged(NikoNetworkManager.getInstance().getConnectedCommandService(), AbstractCommandService.Status.CONNECTED);
        await("channels again", 10000, () -> ((CursorAdapter) channels.getAdapter()).getCursor() != delivered);
        idle();
        assertEquals(1, channels.getSelectedItemPosition());
        assertEquals(1, currentPage(page).getChannel().getId());
        settle();

        // Cancel: a year page (2 years, 48 parts) ends after the part in flight.
        periods.setSelection(4);
        Dialog progress = awaitProgress();
        int downloads = controller.requests("getenergydata").size();
        ((ProgressDialog) progress).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("cancelled", 15000, () -> !progress.isShowing());
        // Allows the request already in flight when cancel was clicked and at most one more. Any
        // further parts of the year download count as a failure.
        assertTrue(controller.requests("getenergydata").size() - downloads <= 2);

        // Help: opened from its icon, closed by its button.
        page.getView().findViewById(R.id.helpicon).performClick();
        idle();
        DialogFragment help = (DialogFragment) page.getChildFragmentManager()
                .findFragmentByTag(EnergyHelpFragment.class.getSimpleName());
        Dialog helpDialog = help.getDialog();
        assertTrue(helpDialog.isShowing());
        ((EnergyHelpView) help.getView()).getCancelButton().performClick();
        idle();
        assertFalse(helpDialog.isShowing());

        // A channel without live: no live period.
        channels.setSelection(3);
        idle();
        // Five periods fall to four for channel position 3, the one without live data.
        assertEquals(4, periods.getCount());
    }

    /**
     * The "yyyyMMddHHmm" format in UTC keeps local time-zone shifts out of the day count above.
     */
    private static long utc(JsonElement date) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(date.getAsString()).getTime();
    }

    /** Waits until the downloads that loaded pages start for their neighbours are done. */
    private static void settle() {
        // Reset each time a dialog is showing. The loop therefore only ends after 2000 ms of
        // wall-clock time with no visible dialog, while run(50) keeps the main looper moving.
        long quiet = System.currentTimeMillis();
        while (System.currentTimeMillis() - quiet < 2000) {
            run(50);
            if (ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()) {
                quiet = System.currentTimeMillis();
            }
        }
    }

    private static Dialog awaitProgress() {
        // A plain dialog such as the help dialog does not match; only a showing ProgressDialog
        // ends the wait.
        await("progress dialog", 10000, () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** The graph view shown among the page's graphs. */
    private static View shown(View graphs) {
        // Returns the first visible child. The assertion error is thrown when the graph container
        // hides every child.
        for (int i = 0; i < ((ViewGroup) graphs).getChildCount(); i++) {
            if (((ViewGroup) graphs).getChildAt(i).getVisibility() == View.VISIBLE) {
                return ((ViewGroup) graphs).getChildAt(i);
            }
        }
        throw new AssertionError("no graph shown");
    }

    /** The graphs of the page the history pager shows. */
    private static View currentGraph(ConsumptionFragment page) {
        return currentPage(page).getView().findViewById(R.id.view_graphs);
    }

    private static EnergyHistoryGraphFragment currentPage(ConsumptionFragment page) {
        // The history fragment sits in R.id.framelayout of the consumption page. Its pager's
        // current item picks the graph page from the adapter.
        EnergyHistoryFragment history = (EnergyHistoryFragment) page.getChildFragmentManager().findFragmentById(R.id.framelayout);
        ViewPager pager = history.getView().findViewById(R.id.viewpager);
        return ((EnergyHistoryPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem());
    }
}

