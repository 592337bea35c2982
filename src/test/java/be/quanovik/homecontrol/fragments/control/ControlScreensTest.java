/*
 * Drives the control screens of HomeActivity against a HomeController started in-process. Before
 * each test the controller starts, first run is marked done, wifi is faked and the activity
 * starts. The setup then waits for three location tiles and for the sync to send listenergy, and
 * adds an observer that forwards action item changes to the favourites URI. Tests click, tap,
 * long-press and drag real views. They check either the requests the controller recorded (sent,
 * assertSent), or poll the screen and the providers with TestApp.await until the controller's
 * reply has been shown. Tiles and rows are found by their visible names, and tap splits a control
 * into a left and a right half.
 */
package be.quanovik.homecontrol.fragments.control;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commands.ListActionsCommand;
import be.quanovik.homecontrol.contentproviders.AbstractActionItemsContentProvider;
import be.quanovik.homecontrol.contentproviders.FavoritesContentProvider;
import be.quanovik.homecontrol.contentproviders.LocationsContentProvider;
import be.quanovik.homecontrol.models.Location;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.testing.TestApp;
import be.quanovik.homecontrol.views.NikoSpinner;
import be.quanovik.homecontrol.views.actioncontrols.BlindsView;
import be.quanovik.homecontrol.views.actioncontrols.ClimateView;
import be.quanovik.homecontrol.views.actioncontrols.DimmerView;
import be.quanovik.homecontrol.views.actioncontrols.FanView;
import be.quanovik.homecontrol.views.actioncontrols.JalouzieView;
import be.quanovik.homecontrol.views.actionviews.AbstractActionView;
import be.quanovik.homecontrol.views.actionviews.ThermostatActionView;
import be.quanovik.homecontrol.views.actionviews.ThermostatHVACActionView;

import com.google.gson.JsonObject;

import controller.HomeController;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The control screens from HomeActivity against the stand-in controller: locations, actions and
 * their controls, favourites, rename, reorder, the HVAC screen; one and two panes.
 */
@RunWith(RobolectricTestRunner.class)
public class ControlScreensTest {

    /**
     * Poll limit in milliseconds for the waits after the setup, whose first waits get 30 seconds.
     */
    private static final long WAIT = 15000;
    private HomeController controller;
    private ActivityController<HomeActivity> started;
    private HomeActivity home;

    @Before
    public void startController() throws Exception {
        controller = new HomeController().start();
        TestApp.pastFirstRun(false);
        TestApp.wifiConnected();
        started = TestApp.startHome();
        home = started.get();
        TestApp.await("the locations", 30000, () -> tiles().size() == 3);
        // The connection's sync runs its list commands one after another and stores the thermostats
        // and HVAC after the locations show; a location's list opened before then is loaded again
        // (its rows rebound) when they arrive. listenergy follows the HVAC list.
        TestApp.await("the sync's lists stored", 30000, () -> controller.received().contains("listenergy"));
        // Drains the main looper so layouts and queued fragment work finish before a test starts.
        TestApp.idle();
        // Android tells observers of a URI of a change to its ancestors too (the favourites list watches
        // .../favorite, the favourites provider notifies the parent); Robolectric only of its descendants.
        home.getContentResolver().registerContentObserver(AbstractActionItemsContentProvider.CONTENT_URI, false,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        home.getContentResolver().notifyChange(AbstractActionItemsContentProvider.CONTENT_FAVORITE_URI, null);
                    }
                });
    }

    @After
    public void stop() {
        // The controller stops first. The activity teardown sits in a try so that TestApp.reset
        // still runs when pause, stop or destroy throws.
        controller.stop();
        try {
            if (started != null) {
                started.pause().stop().destroy();
            }
        } finally {
            TestApp.reset();
        }
    }

    // --- jobs ---

    @Test
    public void controlPageShowsTheLocationsOfTheController() {
        assertEquals(Arrays.asList("Living room", "Kitchen", "Bedroom"), names(tiles()));
        assertEquals(View.GONE, home.findViewById(R.id.progressbar_gridview).getVisibility());
        // In one pane there is no actions frame. It only exists in the sw600dp layout used by the
        // two-pane tests.
        assertEquals(null, home.findViewById(R.id.framelayout_actions));
    }

    @Test
    public void tappingALocationShowsItsActionsWithoutTheDoorEntries() {
        open("Living room");
        assertTrue(TestApp.shownPage(home) instanceof ActionsFragment);
        List<String> names = names(rows());
        // Sorted because only which rows show is checked here, not their order.
        names.sort(null);
        assertEquals(Arrays.asList("Ceiling light", "Dimmer table", "Doorbell", "Living"), names);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void twoPanesShowTheActionsOfTheCheckedLocationBesideTheGrid() {
        // In two panes the first location's actions appear without a tap, so checking a tile only
        // changes the pane's contents.
        TestApp.await("the first location's actions", WAIT, () -> names(rows()).contains("Ceiling light"));
        tile("Kitchen").performClick();
        TestApp.await("the kitchen's actions", WAIT, () -> names(rows()).equals(Arrays.asList("Hood fan", "Kitchen light")));
        assertTrue(TestApp.shownPage(home) instanceof ControlFragment);
    }

    @Test
    public void draggingALocationKeepsTheNewOrder() {
        GridView grid = home.findViewById(R.id.gridview);
        View bedroom = tile("Bedroom");
        // The long click starts the drag. Moving to and releasing at the centre of the first tile
        // drops Bedroom in front, and the stored order (by sequence) and the shown order must both
        // become Bedroom, Living room, Kitchen.
        assertTrue(bedroom.performLongClick());
        View first = tile("Living room");
        touch(grid, MotionEvent.ACTION_MOVE, first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f);
        touch(grid, MotionEvent.ACTION_UP, first.getLeft() + first.getWidth() / 2f, first.getTop() + first.getHeight() / 2f);
        TestApp.await("the stored order", WAIT, () -> locationNames().equals(Arrays.asList("Bedroom", "Living room", "Kitchen")));
        TestApp.await("the new order shown", WAIT, () -> names(tiles()).equals(Arrays.asList("Bedroom", "Living room", "Kitchen")));
    }

    @Test
    public void changingALocationIconIsSavedOnDoneOnly() {
        // Icon 7 is picked and then cancelled, which must leave the stored icon unchanged. Icon 5
        // is then picked and confirmed with done, which must store it.
        int before = locationIcon("Kitchen");
        tile("Kitchen").findViewById(R.id.imagebutton_moreoverflow).performClick();
        TestApp.idle();
        GridView choices = home.findViewById(R.id.gridView_icons);
        // Passes the child view at position 7 with id 7, as a real tap in the grid would.
        choices.performItemClick(choices.getChildAt(7), 7, 7);
        home.findViewById(R.id.actionbar_cancel).performClick();
        TestApp.idle();
        TestApp.await("the control page", WAIT, () -> TestApp.shownPage(home) instanceof ControlFragment && tiles().size() == 3);
        assertEquals(before, locationIcon("Kitchen"));
        tile("Kitchen").findViewById(R.id.imagebutton_moreoverflow).performClick();
        TestApp.idle();
        assertTrue(TestApp.shownPage(home) instanceof EditLocationFragment);
        GridView icons = home.findViewById(R.id.gridView_icons);
        icons.performItemClick(icons.getChildAt(5), 5, 5);
        home.findViewById(R.id.actionbar_done).performClick();
        TestApp.idle();
        TestApp.await("the control page", WAIT, () -> TestApp.shownPage(home) instanceof ControlFragment && tiles().size() == 3);
        // The expected index is worked out from the adapter's item 5 in the same way the stored
        // index is, so the test does not depend on the icon table's order.
        assertEquals(Location.iconPositionToIndex(((Location.Icon) icons.getAdapter().getItem(5)).POSITION), locationIcon("Kitchen"));
    }

    @Test
    public void switchSendsOnAndShowsTheControllerState() {
        open("Living room");
        row("Ceiling light").findViewById(R.id.togglebutton).performClick();
        // assertSent waits for the request as the controller recorded it, and the next wait checks
        // that the controller's answer reaches the row.
        assertSent("executeactions", 2, "value1", 100);
        TestApp.await("the light on", WAIT, () -> ((android.widget.Checkable) row("Ceiling light").getActionControl()).isChecked());
    }

    @Test
    public void pushButtonSendsOn() {
        open("Living room");
        row("Doorbell").findViewById(R.id.togglebutton).performClick();
        assertSent("executeactions", 1, "value1", 100);
    }

    @Test
    public void quickTapOnARowTogglesIt() {
        open("Kitchen");
        row("Kitchen light").performClick();
        assertSent("executeactions", 7, "value1", 0);
        TestApp.await("the light off", WAIT, () -> !((android.widget.Checkable) row("Kitchen light").getActionControl()).isChecked());
    }

    @Test
    public void dimmerStepsUpAndOffIsSentAs255() {
        open("Living room");
        // The first tap on the right half only wakes the dimmer. The second steps it up, sending
        // value1 50 with doSpin "true".
        tap(row("Dimmer table").getActionControl(), true); // wakes it
        tap(row("Dimmer table").getActionControl(), true);
        JsonObject sent = assertSent("executeactions", 3, "value1", 50);
        assertEquals("true", sent.get("doSpin").getAsString());
        TestApp.await("the dimmer at 50", WAIT, () -> ((DimmerView) row("Dimmer table").getActionControl()).getPercentage() == 50);
        // one step at a time: the controller's event rebinds the row, which may put it to sleep
        int[] steps = {40, 30, 20, 10, 255};
        for (int i = 0; i < steps.length; i++) {
            DimmerView dimmer = (DimmerView) row("Dimmer table").getActionControl();
            // The rebind after the last step can leave the dimmer inactive, and a tap on an
            // inactive dimmer is spent waking it, not stepping it.
            if (dimmer.getState() == DimmerView.State.INACTIVE) {
                tap(dimmer, false); // wakes it
            }
            tap(dimmer, false);
            assertSent("executeactions", 3, "value1", steps[i]);
            // Copied to a local that is effectively final so the lambda can capture it, which
            // steps[i] with a changing i cannot be.
            int percentage = steps[i];
            // After 10 the next step sends 255, which is not a percentage to wait for on screen.
            // The check after the loop instead waits for the controller's value1 of action 3 to be
            // 0.
            if (percentage != 255) {
                TestApp.await("the dimmer at " + percentage, WAIT, () -> ((DimmerView) row("Dimmer table").getActionControl()).getPercentage() == percentage);
            }
        }
        TestApp.await("the dimmer off", WAIT, () -> controller.item("actions", 3).get("value1").getAsInt() == 0);
    }

    @Test
    public void quickTapOnADimmerRowSwitchesItOffThenFullOn() {
        open("Living room");
        // A quick tap on the whole row sends 255 and the dimmer shows 0. A second quick tap sends
        // 254 and the dimmer shows 40 again.
        row("Dimmer table").performClick();
        assertSent("executeactions", 3, "value1", 255);
        TestApp.await("the dimmer off", WAIT, () -> ((DimmerView) row("Dimmer table").getActionControl()).getPercentage() == 0);
        row("Dimmer table").performClick();
        assertSent("executeactions", 3, "value1", 254);
        TestApp.await("the dimmer back on", WAIT, () -> ((DimmerView) row("Dimmer table").getActionControl()).getPercentage() == 40);
    }

    @Test
    public void fanSpeedSteps() {
        open("Kitchen");
        // The wake-up tap and then one step up, which sends fan speed 1.
        tap(row("Hood fan").getActionControl(), true);
        tap(row("Hood fan").getActionControl(), true);
        assertSent("executeactions", 4, "value1", 1);
        TestApp.await("fan speed 1", WAIT, () -> ((FanView) row("Hood fan").getActionControl()).getValue() == 1);
    }

    @Test
    public void blindsGoDownShowMovingAndPause() {
        open("Bedroom");
        ShadowChoreographer.setPaused(true); // animations follow the clock instead of ending at the next frame
        tap(row("Blinds").getActionControl(), true); // wakes it
        tap(row("Blinds").getActionControl(), false);
        // The down command is value1 254 on the left half, and its request carries startValue 100.
        assertEquals(100, assertSent("executeactions", 5, "value1", 254).get("startValue").getAsInt());
        TestApp.await("the blinds moving down", WAIT, () -> moving(blinds("Blinds")) && blinds("Blinds").getPercentage() < 95);
        tap(row("Blinds").getActionControl(), true);
        // A right tap while the blinds move sends 253, whose endValue must be a position strictly
        // between 0 and 100. The shown percentage must then settle within 1 of that position.
        int at = assertSent("executeactions", 5, "value1", 253).get("endValue").getAsInt();
        assertTrue(at > 0 && at < 100);
        TestApp.await("the blinds stopped", WAIT, () -> !moving(blinds("Blinds")) && Math.abs(blinds("Blinds").getPercentage() - at) <= 1);
        // Two more seconds on the paused clock check that the blinds do not start moving again
        // after the stop.
        TestApp.run(2000);
        assertFalse(moving(blinds("Blinds")));
    }

    @Test
    public void blindsStillShowMovingAfterAListRefreshDuringTheTap() {
        open("Bedroom");
        ShadowChoreographer.setPaused(true);
        tap(row("Blinds").getActionControl(), true); // wakes it
        // the actions are stored again (as a sync does) while the down command is on its way
        NikoNetworkManager.getInstance().startCommandForResult(4, ListActionsCommand.class);
        tap(row("Blinds").getActionControl(), false);
        assertSent("executeactions", 5, "value1", 254);
        TestApp.run(3000);
        assertTrue(moving(blinds("Blinds")));
    }

    @Test
    public void venetianBlindsShowMovingDown() {
        open("Bedroom");
        ShadowChoreographer.setPaused(true);
        tap(row("Screen").getActionControl(), true);
        tap(row("Screen").getActionControl(), false);
        assertSent("executeactions", 6, "value1", 254);
        TestApp.await("the screen moving", WAIT, () -> moving(blinds("Screen")) && blinds("Screen").getPercentage() < 95);
    }

    /** The venetian blinds control draws its opaque backdrop across its middle, as the plain blinds control does. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void venetianBlindsDrawTheirBackdrop() {
        // The bitmap has the control's size from the dimensions. NATIVE graphics mode makes draw
        // really paint pixels, and the pixel in the middle of row 1 must be fully opaque.
        Bitmap drawn = Bitmap.createBitmap((int) home.getResources().getDimension(R.dimen.action_control_width),
                (int) home.getResources().getDimension(R.dimen.action_control_height), Bitmap.Config.ARGB_8888);
        new JalouzieView(home).draw(new Canvas(drawn));
        assertEquals(255, Color.alpha(drawn.getPixel(drawn.getWidth() / 2, 1)));
    }

    @Test
    public void thermostatSetPointIsSentOnceAfterASecond() {
        open("Living room");
        ClimateView climate = (ClimateView) row("Living").getActionControl();
        tap(climate, true); // wakes it
        // Requests before this index are ignored by sent(mark, ...), so only the taps below are
        // counted.
        int mark = controller.requests().size();
        tap(climate, true);
        tap(climate, true);
        tap(climate, true);
        // Half a second after three step-up taps nothing is sent yet. One request with overrule
        // 225 and overruletime 23:59 must then appear, and 1.5 seconds later there is still only
        // one, so the three taps are sent as one set point.
        TestApp.run(500);
        assertEquals(0, sent(mark, "executethermostat").size());
        JsonObject sent = assertSent("executethermostat", 1, "overrule", 225);
        assertEquals("23:59", sent.get("overruletime").getAsString());
        TestApp.run(1500);
        assertEquals(1, sent(mark, "executethermostat").size());
    }

    @Test
    public void thermostatSetPointStaysWithinItsLimits() {
        open("Living room");
        ClimateView climate = (ClimateView) row("Living").getActionControl();
        int mark = controller.requests().size();
        // 300 and 60 are limits the control must not step past: a step up from 300 and a step down
        // from 60 leave the value unchanged, and no command is sent.
        climate.setTargetCelcius(300);
        tap(climate, true); // wakes it
        tap(climate, true);
        assertEquals(300, climate.getTargetCelcius());
        // Set back to inactive so that the next left tap only wakes it and the one after it tries
        // to step down.
        climate.setState(ClimateView.State.INACTIVE);
        climate.setTargetCelcius(60);
        tap(climate, false);
        tap(climate, false);
        assertEquals(60, climate.getTargetCelcius());
        TestApp.run(1500);
        assertEquals(0, sent(mark, "executethermostat").size());
    }

    @Test
    public void thermostatProgramIsSentAtOnce() {
        open("Living room");
        NikoSpinner modes = ((ThermostatActionView) row("Living")).getSecondaryActionControl();
        // Choosing program 1 sends mode 1 at once, with no delay, and the view then shows the set
        // point 160 that comes back.
        modes.setSelection(1);
        assertSent("executethermostat", 1, "mode", 1);
        TestApp.await("night set point", WAIT, () -> ((ClimateView) row("Living").getActionControl()).getTargetCelcius() == 160);
    }

    @Test
    public void hvacSetPointOnTheRowGoesUpByOneDegree() {
        open("Bedroom");
        ClimateView climate = (ClimateView) row("Bedroom airco").getActionControl();
        tap(climate, true);
        tap(climate, true);
        // One step up on the HVAC row gives overrule 210 with overruletime 23:59.
        JsonObject sent = assertSent("executethermostatHVAC", 1, "overrule", 210);
        assertEquals("23:59", sent.get("overruletime").getAsString());
    }

    @Test
    public void hvacScreenSendsPowerFanHeatAndProgram() {
        open("Bedroom");
        ((ThermostatHVACActionView) row("Bedroom airco")).getSecondaryActionControl().performClick();
        TestApp.idle();
        // In one pane the HVAC screen replaces the actions page, and its back button must bring
        // that page back.
        assertTrue(TestApp.shownPage(home) instanceof HVACActionFragment);
        hvacScreenSendsItsCommands();
        home.findViewById(R.id.hvac_back).performClick();
        TestApp.idle();
        assertTrue(TestApp.shownPage(home) instanceof ActionsFragment);
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void hvacScreenInTheActionsPane() {
        // In two panes the HVAC screen opens inside the actions pane, and back must show the
        // Bedroom rows in the pane again.
        tile("Bedroom").performClick();
        TestApp.await("the bedroom's actions", WAIT, () -> names(rows()).contains("Bedroom airco"));
        ((ThermostatHVACActionView) row("Bedroom airco")).getSecondaryActionControl().performClick();
        TestApp.idle();
        hvacScreenSendsItsCommands();
        home.findViewById(R.id.hvac_back).performClick();
        TestApp.await("the bedroom's actions", WAIT, () -> names(rows()).contains("Bedroom airco"));
    }

    private void hvacScreenSendsItsCommands() {
        // Each click must send its own field for HVAC 1. After fan fast the test also waits for
        // its toggle to show, so the next click starts from the updated screen.
        home.findViewById(R.id.layout_hvac_fan_fast).performClick();
        assertSent("executethermostatHVAC", 1, "fanspeed", 3);
        TestApp.await("fast shown", WAIT, () -> home.findViewById(R.id.toggle_hvac_fan_fast).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.layout_hvac_heat_cooling).performClick();
        assertSent("executethermostatHVAC", 1, "mode", 0);
        home.findViewById(R.id.layout_hvac_mode_2).performClick();
        assertSent("executethermostatHVAC", 1, "setpointstate", 2);
        home.findViewById(R.id.btn_dialog_power).performClick();
        assertSent("executethermostatHVAC", 1, "HVACPower", 1);
    }

    @Test
    public void favouritesAddedFromTheRowMenuShowWithTheirLocationAndGo() {
        open("Kitchen");
        // Menu entry 1 adds the row to the favourites. back() goes to the grid so another location
        // can be opened.
        menu(row("Kitchen light"), 1);
        back();
        open("Living room");
        menu(row("Living"), 1);
        showFavourites();
        TestApp.await("two favourites", WAIT, () -> names(rows()).equals(Arrays.asList("Kitchen light", "Living")));
        assertEquals("Kitchen", row("Kitchen light").getTxtLocation().getText().toString());
        assertEquals("Living room", row("Living").getTxtLocation().getText().toString());
        // The same entry on a favourite removes it. The provider must then hold only one favourite
        // row, not just a shorter list on screen.
        menu(row("Kitchen light"), 1);
        TestApp.await("the list without it", WAIT, () -> names(rows()).equals(Arrays.asList("Living")));
        try (Cursor favourites = home.getContentResolver().query(FavoritesContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(1, favourites.getCount());
        }
        menu(row("Living"), 1);
        TestApp.await("the empty list", WAIT, () -> rows().isEmpty());
    }

    @Test
    public void draggingAFavouriteKeepsTheNewOrder() {
        open("Kitchen");
        menu(row("Kitchen light"), 1);
        menu(row("Hood fan"), 1);
        showFavourites();
        TestApp.await("two favourites", WAIT, () -> names(rows()).size() == 2);
        // Dragging the second favourite onto the first swaps the two, so the expected order is the
        // shown order reversed. It must last after leaving and reopening the favourites page.
        List<String> turned = names(rows());
        java.util.Collections.reverse(turned);
        drag(rows().get(1), rows().get(0));
        TestApp.await("the new order", WAIT, () -> names(rows()).equals(turned));
        show(R.id.nav_control);
        showFavourites();
        TestApp.await("the order kept", WAIT, () -> names(rows()).equals(turned));
    }

    @Test
    public void favouritesAreKeptPerType() {
        open("Living room");
        // Thermostat 1 and action 1 share the id 1, so entry 1 on the Doorbell must add action 1
        // and not remove thermostat 1 as if it were the same favourite.
        menu(row("Living"), 1); // thermostat 1
        showFavourites();
        TestApp.await("the thermostat", WAIT, () -> names(rows()).equals(Arrays.asList("Living")));
        show(R.id.nav_control);
        open("Living room");
        menu(row("Doorbell"), 1); // action 1: not a favourite yet, so it is added
        showFavourites();
        TestApp.await("both", WAIT, () -> names(rows()).size() == 2);
    }

    @Test
    public void renamingAnActionShowsTheNewName() {
        open("Kitchen");
        menu(row("Kitchen light"), 0);
        // The dialog is looked up by its class's simple name as the tag. The positive button
        // commits the name typed into its editTextName field.
        RenameActionDialogFragment dialog = (RenameActionDialogFragment) home.getSupportFragmentManager()
                .findFragmentByTag(RenameActionDialogFragment.class.getSimpleName());
        EditText name = dialog.editTextName;
        assertEquals("Kitchen light", name.getText().toString());
        name.setText("worktop");
        ((android.app.AlertDialog) dialog.getDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.await("the new name", WAIT, () -> names(rows()).contains("worktop"));
    }

    @Test
    public void draggingAnActionKeepsTheNewOrder() {
        open("Kitchen");
        // Kitchen light is dropped on Hood fan's place. The order must last after leaving for the
        // control page and opening the kitchen again.
        drag(row("Kitchen light"), row("Hood fan"));
        TestApp.await("the new order", WAIT, () -> names(rows()).equals(Arrays.asList("Kitchen light", "Hood fan")));
        show(R.id.nav_control);
        open("Kitchen");
        assertEquals(Arrays.asList("Kitchen light", "Hood fan"), names(rows()));
    }

    // --- helpers ---

    private BlindsView blinds(String name) {
        return (BlindsView) row(name).getActionControl();
    }

    private static boolean moving(BlindsView blinds) {
        // The delayed-pause state counts as moving, so a control that is about to stop still
        // passes as moving.
        return blinds.getState() == BlindsView.State.ACTIVE_MOVING || blinds.getState() == BlindsView.State.SHOW_DELAYED_PAUSE;
    }

    private List<View> tiles() {
        return children(home.findViewById(R.id.gridview));
    }

    private View tile(String name) {
        for (View tile : tiles()) {
            if (name.equals(nameOf(tile))) {
                return tile;
            }
        }
        // The message lists the names shown, so a failed lookup shows what was on screen instead.
        throw new AssertionError("no location " + name + " in " + names(tiles()));
    }

    private List<View> rows() {
        return children(home.findViewById(R.id.listview));
    }

    private AbstractActionView row(String name) {
        for (View row : rows()) {
            if (name.equals(nameOf(row))) {
                return (AbstractActionView) row;
            }
        }
        throw new AssertionError("no row " + name + " in " + names(rows()));
    }

    private static List<View> children(View parent) {
        List<View> children = new ArrayList<>();
        // A missing or hidden parent gives an empty list (null fails instanceof), which is why
        // waits on tiles() or rows() see nothing until that view shows.
        if (parent instanceof ViewGroup && parent.isShown()) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                children.add(((ViewGroup) parent).getChildAt(i));
            }
        }
        return children;
    }

    private static String nameOf(View view) {
        // Action rows give their name through their text view. Any other view is taken as a
        // location tile and read from its name label.
        return view instanceof AbstractActionView ? ((AbstractActionView) view).getTextView().getText().toString()
                : ((TextView) view.findViewById(R.id.textview_location_name)).getText().toString();
    }

    private static List<String> names(List<View> views) {
        List<String> names = new ArrayList<>();
        for (View view : views) {
            names.add(nameOf(view));
        }
        return names;
    }

    /** Opens a location from the one-pane grid; its actions page shows. */
    private void open(String location) {
        tile(location).performClick();
        TestApp.idle();
        // Waits until the actions list shows rows, which means the location opened and its actions
        // loaded.
        TestApp.await(location + "'s actions", WAIT, () -> !rows().isEmpty());
    }

    private void back() {
        home.onBackPressed();
        TestApp.idle();
        TestApp.await("the locations", WAIT, () -> tiles().size() == 3);
    }

    private void showFavourites() {
        show(R.id.nav_favourites);
        assertTrue(TestApp.shownPage(home) instanceof FavoritesFragment);
    }

    /** Picks a page in the drawer. */
    private void show(int item) {
        NavigationView navigation = home.findViewById(R.id.nav_view);
        // Runs the drawer item's handler as if the item were tapped. The control page is the only
        // one whose load the helper also waits for.
        navigation.getMenu().performIdentifierAction(item, 0);
        TestApp.idle();
        if (item == R.id.nav_control) {
            TestApp.await("the locations", WAIT, () -> tiles().size() == 3);
        }
    }

    /** Picks an entry of a row's overflow menu: 0 rename, 1 add/remove favourite. */
    private void menu(AbstractActionView row, int entry) {
        row.findViewById(R.id.imagebutton_actionitem_moreoverflow).performClick();
        // Entry 0 is rename and entry 1 toggles the favourite, in the order of the popup's items.
        row.getListPopupWindow().performItemClick(entry);
        TestApp.idle();
    }

    /** Long-presses a row and drags it onto another's place. */
    private void drag(View row, View onto) {
        ListView list = home.findViewById(R.id.listview);
        assertTrue(row.performLongClick());
        // The drop point is the vertical centre of the target row, taken from the list's current
        // layout, at the horizontal middle of the list.
        float y = onto.getTop() + onto.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_MOVE, list.getWidth() / 2f, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth() / 2f, y);
        TestApp.idle();
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, and meta state is 0. The event is recycled once
        // dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A tap on the left or right half of a control. */
    private static void tap(View control, boolean right) {
        // The touch lands at 75 or 25 percent of the width and at half the height, then the looper
        // is drained so the control handles the tap.
        float x = control.getWidth() * (right ? 0.75f : 0.25f);
        float y = control.getHeight() / 2f;
        touch(control, MotionEvent.ACTION_DOWN, x, y);
        touch(control, MotionEvent.ACTION_UP, x, y);
        TestApp.idle();
    }

    private List<JsonObject> sent(int from, String cmd) {
        List<JsonObject> sent = new ArrayList<>();
        List<JsonObject> requests = controller.requests();
        // Only requests from index from onwards are scanned, and cmd must match exactly.
        for (JsonObject request : requests.subList(from, requests.size())) {
            if (request.get("cmd").getAsString().equals(cmd)) {
                sent.add(request);
            }
        }
        return sent;
    }

    /** Waits for a command for this id with this value, as the controller received it. */
    private JsonObject assertSent(String cmd, int id, String key, int value) {
        // A one-element array lets the lambda hand the match back. Each poll scans every request
        // from the start and keeps the last match, so a matching request sent earlier in the test
        // also passes. A request without the key never matches.
        JsonObject[] found = new JsonObject[1];
        TestApp.await(cmd + " " + key + "=" + value + " in " + controller.requests(), WAIT, () -> {
            for (JsonObject request : sent(0, cmd)) {
                if (request.get("id").getAsInt() == id && request.has(key) && request.get(key).getAsInt() == value) {
                    found[0] = request;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private List<String> locationNames() {
        List<String> names = new ArrayList<>();
        // Ordered by sequence, the order the tiles are shown in, so the stored order after a drag
        // can be compared with the shown order.
        try (Cursor cursor = home.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, "sequence ASC")) {
            while (cursor.moveToNext()) {
                Location location = new Location();
                location.constructFromCursor(cursor);
                names.add(location.getName());
            }
        }
        return names;
    }

    private int locationIcon(String name) {
        // Returns the icon of the first location with this name, and fails when there is none.
        try (Cursor cursor = home.getContentResolver().query(LocationsContentProvider.CONTENT_URI, null, null, null, null)) {
            while (cursor.moveToNext()) {
                Location location = new Location();
                location.constructFromCursor(cursor);
                if (name.equals(location.getName())) {
                    return location.getIconIndex();
                }
            }
        }
        throw new AssertionError("no location " + name);
    }
}
