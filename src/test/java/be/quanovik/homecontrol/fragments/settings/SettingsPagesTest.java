package be.quanovik.homecontrol.fragments.settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.AcceptTacActivity;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.commandservice.service.SimulatorCommandService;
import be.quanovik.homecontrol.fragments.connection.ConnectionInfoFragment;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.navigation.PageChange;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.support.HistoryCacheManager;
import be.quanovik.homecontrol.utils.ContactInfoUtils;
import be.quanovik.homecontrol.utils.MemoryLogging;
import be.quanovik.homecontrol.utils.ResourceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboSubMenu;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings pages, opened from HomeActivity's drawer on a fresh install past the terms and the
 * access-control question, with the app in demo mode (its simulator service bound).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest {

    private Context app;
    private HomeActivity home;

    @Before
    public void startApp() throws Exception {
        // a fresh app process: FileProvider keeps its roots (the last test's folders) in a static
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        ResourceUtils.getNikoSharedPreferences(app).edit().putBoolean(SharedPreferenceKeys.niko_tacaccepted, true).commit();
        NacsManager.from(app).setNacsEnabled(true, true);
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // the app binds its simulator service: it gets the real one
        Intent bind = new Intent(app, SimulatorCommandService.class);
        IBinder binder = Robolectric.buildService(SimulatorCommandService.class, bind).create().startCommand(0, 1).get().onBind(bind);
        shadowOf((android.app.Application) app).setComponentNameAndServiceForBindService(bind.getComponent(), binder);
        NikoNetworkManager.getInstance().connectToSimulator();
        await(() -> NikoNetworkManager.isInSimulatorMode() && page() != null && page().getClass().getSimpleName().equals("ControlFragment"));
    }

    @Test
    public void settingsListHasTheRowsOfItsModeEachOpeningItsPage() {
        ListView list = openSettings();
        // phone build in demo mode: no access control (local only), no problem solving (touch only)
        assertArrayEquals(new long[]{1, 9, 8, 10}, rowIds(list));

        click(list, 1);
        assertEquals(NotificationsFragment.class, page().getClass());
        list = back();
        click(list, 9);
        assertEquals(SupportFragment.class, page().getClass());
        list = back();
        click(list, 8);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        click(list, 10);
        assertEquals(ConnectionInfoFragment.class, page().getClass());
    }

    @Test
    public void supportPageSendsTheReportWithTheLogsAttachedReadably() throws Exception {
        ListView support = openSupport();
        assertArrayEquals(new long[]{3, 4, 5, 6}, rowIds(support));

        click(support, 6);
        await(() -> shadowOf((android.app.Application) app).peekNextStartedActivity() != null);
        Intent chooser = shadowOf((android.app.Application) app).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Mobile Device"));
        assertTrue(read(mail, (Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).contains("Devices on the current network"));

        // the report's saved call history, written after each call, holds each call once
        HistoryCacheManager calls = new HistoryCacheManager(app);
        calls.add("call 1");
        calls.writeFile();
        calls.add("call 2");
        calls.writeFile();
        assertEquals(Arrays.asList("call 1", "call 2"), new HistoryCacheManager(app).getSavedFile());
    }

    @Test
    public void infoPageShowsTheFactsAndItsMenuFindsTheGatewayAndOpensTheLogs() {
        click(openSupport(), 3);
        assertEquals(Info2Fragment.class, page().getClass());
        String rows = texts(page().getView());
        assertTrue(rows, rows.contains(app.getString(R.string.software_version).toLowerCase() + ": "));
        assertTrue(rows, rows.contains(app.getString(R.string.settings_title_nhcstatus).toLowerCase()));

        menu(R.id.menu_findgateway);
        await(() -> {
            StringBuilder logs = new StringBuilder();
            MemoryLogging.getInstance().getLogs().forEach(logs::append);
            return logs.toString().contains("NO VDS FOUND");
        });
        menu(R.id.menu_showlogs);
        assertEquals(LogsFragment.class, page().getClass());
    }

    @Test
    public void logsPageListsTheLinesAsTheyArriveAndSharesThem() throws Exception {
        click(openSupport(), 3);
        menu(R.id.menu_showlogs);
        ListView logs = page().getView().findViewById(R.id.list);
        MemoryLogging.getInstance().log("first line");
        MemoryLogging.getInstance().log("newest line");
        idle();
        // the list runs oldest to newest and scrolls to the newest line at its end
        int last = logs.getAdapter().getCount() - 1;
        assertTrue(((String) logs.getAdapter().getItem(last)).endsWith("newest line"));
        assertTrue(((String) logs.getAdapter().getItem(last - 1)).endsWith("first line"));

        // share: the first app that takes the two log files gets them
        Intent taker = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(taker, resolveInfo());
        android.view.MenuItem share = toolbar().getMenu().findItem(R.id.menu_item_share);
        SubMenu apps = new RoboSubMenu(app);
        MenuItemCompat.getActionProvider(share).onPrepareSubMenu(apps);
        ((org.robolectric.fakes.RoboMenuItem) apps.getItem(0)).click();
        Intent sent = shadowOf((android.app.Application) app).getNextStartedActivity();
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, files.size());
        assertTrue(read(sent, files.get(0)).contains("newest line"));
    }

    @Test
    public void contactAndTermsPagesShowTheHelpdeskAndTheAcceptedTerms() {
        click(openSupport(), 4);
        assertEquals(ContactFragment.class, page().getClass());
        TextView contact = page().getView().findViewById(R.id.textView_contactInfo);
        assertEquals(ContactInfoUtils.generateContactInfo(home), contact.getText().toString());

        ListView support = back();
        click(support, 5);
        assertEquals(TacFragment.class, page().getClass());
        AcceptTacActivity accept = Robolectric.buildActivity(AcceptTacActivity.class).setup().get();
        String terms = app.getString(R.string.accepttac_text);
        assertTrue(texts(accept.findViewById(android.R.id.content)).contains(terms));
        assertTrue(texts(page().getView()).contains(terms));
    }

    @Test
    public void pushButtonPageForAnUnknownButtonIgnoresTaps() {
        Bundle args = new Bundle();
        args.putString("id", "no-such-button");
        home.openPage(new PageChange(PushButtonDetailFragment.class, args));
        idle();
        assertEquals(PushButtonDetailFragment.class, page().getClass());
        for (int button : new int[]{R.id.btn_doorlock, R.id.btn_ringtone, R.id.btn_action, R.id.btn_subscribe}) {
            page().getView().findViewById(button).performClick();
            idle();
        }
        assertEquals(PushButtonDetailFragment.class, page().getClass());
    }

    @Test
    public void advancedAudioPageShowsStoredValuesOnTheirStepAndKeepsThem() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putString("key_inputgain_speakeron", "2.3").putString("key_threshold", "0.29").commit();
        home.openPage(new PageChange(AdvancedNacsFragment.class));
        idle();
        View advanced = page().getView();
        assertEquals(29, ((SeekBar) advanced.findViewById(R.id.skb_echo_threshold)).getProgress());
        assertEquals(230, ((SeekBar) advanced.findViewById(R.id.skb_gain_mic)).getProgress());
        assertEquals("2.3", prefs.getString("key_inputgain_speakeron", null));
        assertEquals("0.29", prefs.getString("key_threshold", null));
    }

    private ListView openSettings() {
        NavigationView nav = home.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_settings, 0);
        idle();
        assertEquals(SettingsFragment.class, page().getClass());
        return page().getView().findViewById(R.id.listView_settings);
    }

    private ListView openSupport() {
        click(openSettings(), 9);
        return page().getView().findViewById(R.id.listView_settings);
    }

    private ListView back() {
        home.onBackPressed();
        idle();
        return page().getView().findViewById(R.id.listView_settings);
    }

    private void click(ListView list, long id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItemId(i) == id) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, id);
                idle();
                return;
            }
        }
        throw new AssertionError("no row " + id);
    }

    private void menu(int id) {
        toolbar().getMenu().performIdentifierAction(id, 0);
        idle();
    }

    private Toolbar toolbar() {
        home.invalidateOptionsMenu();
        idle();
        return home.findViewById(R.id.toolbar);
    }

    private long[] rowIds(ListView list) {
        long[] ids = new long[list.getAdapter().getCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getAdapter().getItemId(i);
        }
        return ids;
    }

    private Fragment page() {
        return home.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    /** What the receiving app reads through the granted uri. */
    private String read(Intent intent, Uri uri) throws Exception {
        assertEquals("content", uri.getScheme());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // left open: Robolectric on JDK 17 can't close a ParcelFileDescriptor without --add-opens
        InputStream in = app.getContentResolver().openInputStream(uri);
        return new Scanner(in).useDelimiter("\\A").next();
    }

    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ListView) {
            ListView list = (ListView) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                all.append(texts(list.getAdapter().getView(i, null, list)));
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }

    private static android.content.pm.ResolveInfo resolveInfo() {
        android.content.pm.ResolveInfo info = new android.content.pm.ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "org.example.mail";
        info.activityInfo.name = "org.example.mail.Compose";
        info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = "org.example.mail";
        info.nonLocalizedLabel = "Mail";
        return info;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while background threads work, until the condition holds. */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 40000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
