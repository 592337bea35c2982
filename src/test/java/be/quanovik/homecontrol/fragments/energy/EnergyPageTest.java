package be.quanovik.homecontrol.fragments.energy;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.View;
import android.support.v4.view.ViewPager;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.AcceptTacActivity;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.adapters.energy.EnergyHistoryPagerAdapter;
import be.quanovik.homecontrol.energy.utils.Constants;
import be.quanovik.homecontrol.commands.GetLiveCommand;
import be.quanovik.homecontrol.commandservice.utils.CommandMessageHelper;
import be.quanovik.homecontrol.commandservice.utils.CommandServiceMessenger;
import be.quanovik.homecontrol.contentproviders.EnergyChannelsContentProvider;
import be.quanovik.homecontrol.contentproviders.EnergyLiveContentProvider;
import be.quanovik.homecontrol.models.EnergyChannel;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.utils.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The energy jobs that run from stored data (the rest, against the stand-in controller, in
 * EnergyConnectedTest). The command service is not bound here, so the
 * app's own CommandServiceMessenger queues what is sent; results are handed back through it as
 * the service would.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyPageTest {

    static final String SYSTEM = "serial1";

    /** A fresh install: the terms, then HomeActivity with its access question answered. */
    static HomeActivity startHome() {
        Context context = RuntimeEnvironment.getApplication();
        ResourceUtils.getNhcSharedPreferences(context).edit().putString("nhc_serial", SYSTEM).commit();
        ActivityController<HomeActivity> first = Robolectric.buildActivity(HomeActivity.class).setup();
        assertTrue(first.get().isFinishing());
        Intent terms = shadowOf(first.get()).getNextStartedActivity();
        AcceptTacActivity tac = Robolectric.buildActivity(AcceptTacActivity.class, terms).setup().get();
        tac.findViewById(R.id.button_accepttac).performClick();
        Intent home = shadowOf(tac).getNextStartedActivity();
        HomeActivity activity = Robolectric.buildActivity(HomeActivity.class, home).setup().get();
        // Asked once a process: NacsManager keeps the answer.
        AlertDialog question = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        if (question != null) {
            question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        }
        ShadowLooper.idleMainLooper();
        return activity;
    }

    /** Gives NikoNetworkManager a messenger of its own whose service is not bound yet. */
    static List<Message> unboundService() throws Exception {
        CommandServiceMessenger messenger = new CommandServiceMessenger(RuntimeEnvironment.getApplication(),
                NikoNetworkManager.getInstance());
        Field field = NikoNetworkManager.class.getDeclaredField("commandServiceMessenger");
        field.setAccessible(true);
        field.set(NikoNetworkManager.getInstance(), messenger);
        Field queue = CommandServiceMessenger.class.getDeclaredField("messageQueue");
        queue.setAccessible(true);
        @SuppressWarnings("unchecked") List<Message> messages = (List<Message>) queue.get(messenger);
        return messages;
    }

    /** Idles the main looper while loaders and tasks work in the background. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }

    static List<Message> sent(List<Message> queue, Class<?> command) {
        List<Message> found = new ArrayList<>();
        for (Message message : queue) {
            if (command.getName().equals(message.getData().getString(CommandMessageHelper.KEY_CLASSNAME))) {
                found.add(message);
            }
        }
        return found;
    }

    static EnergyChannel storeChannel(int id, String name, int energy, int type, int live) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("name", name);
        values.put("energy", energy);
        values.put("type", type);
        values.put("live", live);
        values.put("startdate", 1483228800000L);
        values.put("enddate", 1485907200000L);
        values.put("system", SYSTEM);
        RuntimeEnvironment.getApplication().getContentResolver().insert(EnergyChannelsContentProvider.CONTENT_URI, values);
        EnergyChannel channel = new EnergyChannel();
        channel.setId(id);
        channel.setName(name);
        channel.setEnergy(energy);
        channel.setType(type);
        channel.setSupportsLive(live == 1);
        channel.setStartDate(1483228800000L);
        channel.setEndDate(1485907200000L);
        return channel;
    }

    static void storeLive(int channel, int value) {
        ContentValues values = new ContentValues();
        values.put("channel", channel);
        values.put("timestamp", System.currentTimeMillis());
        values.put("value", value);
        values.put("system", SYSTEM);
        RuntimeEnvironment.getApplication().getContentResolver().bulkInsert(EnergyLiveContentProvider.CONTENT_URI,
                new ContentValues[]{values});
    }

    static void show(HomeActivity activity, Fragment fragment) {
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        ShadowLooper.idleMainLooper();
    }

    static List<String> drawnText(View view) {
        final List<String> texts = new ArrayList<>();
        view.draw(new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        });
        return texts;
    }

    /**
     * Live view: redrawn every second from the live rows; getlive every 30 s while shown, none
     * after. History: one page a day between the channel's dates, opening on the newest.
     */
    @Test
    public void liveViewAndHistoryPager() throws Exception {
        EnergyChannel channel = storeChannel(0, "Total", 0, 0, 1);
        HomeActivity activity = startHome();
        List<Message> queue = unboundService();
        EnergyLiveFragment live = new EnergyLiveFragment();
        live.swapChannel(channel);
        show(activity, live);
        assertEquals(1, sent(queue, GetLiveCommand.class).size());

        View view = live.getView().findViewById(R.id.liveview);
        storeLive(0, 850);
        shadowOf(view).clearWasInvalidated();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(shadowOf(view).wasInvalidated());
        assertTrue(drawnText(view).contains("850 W"));
        storeLive(0, 1500);
        assertTrue(drawnText(view).contains("1.500 kW"));

        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertEquals(2, sent(queue, GetLiveCommand.class).size());
        activity.getSupportFragmentManager().beginTransaction().remove(live).commitNow();
        ShadowLooper.idleMainLooper(65, TimeUnit.SECONDS);
        assertEquals(2, sent(queue, GetLiveCommand.class).size());

        EnergyHistoryFragment history = new EnergyHistoryFragment();
        history.swapChannel(channel);
        history.swapPeriod(Constants.GraphPeriod.DAY);
        show(activity, history);
        ViewPager pager = history.getView().findViewById(R.id.viewpager);
        EnergyHistoryPagerAdapter adapter = (EnergyHistoryPagerAdapter) pager.getAdapter();
        assertEquals(31, adapter.getCount());
        assertEquals(30, pager.getCurrentItem());

        assertEquals(adapter.getViewModels().get(29).endTimestamp, adapter.getViewModels().get(30).startTimestamp);
    }
}
