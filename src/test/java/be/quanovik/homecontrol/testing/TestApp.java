/*
 * Hosts the app in Robolectric so that it behaves as on a device. It stores the first-run answers,
 * reports Wi-Fi, starts activities, and creates and starts the services the app starts or binds.
 * SERVICES holds one ServiceController per service class. runServices and running fill it, while
 * destroy, self-stopping, reset and a change of Application empty it. idle, run and await all pass
 * through runServices, so services started in between run before and after the main looper. Timed
 * waits move the looper clock 10 ms and sleep 5 ms of real time per step, so background threads
 * make progress too.
 */
package be.quanovik.homecontrol.testing;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import be.quanovik.homecontrol.R;
import be.quanovik.homecontrol.activities.HomeActivity;
import be.quanovik.homecontrol.interfaces.SharedPreferenceKeys;
import be.quanovik.homecontrol.commands.ExecuteActionsCommand;
import be.quanovik.homecontrol.commandservice.service.AbstractCommandService;
import be.quanovik.homecontrol.contentproviders.ActionsContentProvider;
import be.quanovik.homecontrol.contentproviders.AbstractContentProvider;
import be.quanovik.homecontrol.commandservice.service.NhcManager;
import be.quanovik.homecontrol.nacs.NacsManager;
import be.quanovik.homecontrol.nacs.gateway.GatewayManager;
import be.quanovik.homecontrol.network.FlowReRunScheduler;
import be.quanovik.homecontrol.network.NikoNetworkManager;
import be.quanovik.homecontrol.support.History;
import be.quanovik.homecontrol.utils.ResourceUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app in Robolectric as a device would: the first-run answers the app stores, Wi-Fi,
 * HomeActivity, the main looper running while background threads work, and the services the app
 * starts or binds (Robolectric only records those; here they are created and started for real).
 * The app keeps its managers in statics, which outlive a test: start the app once per test class.
 */
public final class TestApp {

    /**
     * A LinkedHashMap keeps creation order, so reset destroys services in the order they were
     * created.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> SERVICES = new LinkedHashMap<>();
    /**
     * Static and never reset, so every onStartCommand across services and tests gets a new, higher
     * start id.
     */
    private static int startId;
    /**
     * The Application whose services have binders registered; Robolectric makes a new Application
     * for each test, and runServices re-registers when it sees one.
     */
    private static Context hosted;

    private TestApp() {
    }

    public static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The terms accepted and the access-control question answered, as the app stores them. */
    public static void pastFirstRun(boolean accessControl) {
        // commit writes synchronously, so the flag is stored before the app reads it.
        ResourceUtils.getNikoSharedPreferences(app()).edit()
                .putBoolean(SharedPreferenceKeys.niko_tacaccepted, true).commit();
        NacsManager.from(app()).setNacsEnabled(accessControl, true);
    }

    /** Wi-Fi connected (Robolectric's default is mobile only), announced as the system does. */
    public static void wifiConnected() {
        hostServices(); // the connection may be bound before HomeActivity starts
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets both the per-type entry and the active network, so a query by type and a query for
        // the active network agree.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // The broadcast is queued on the main looper; the idle below delivers it to the registered
        // receivers.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
    }

    /** Starts HomeActivity (created, started, resumed, visible) and lets the main looper run. */
    public static ActivityController<HomeActivity> startHome() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Runs messages posted during the lifecycle calls and any services those calls started.
        idle();
        return home;
    }

    /** Starts the activity that {@code from} started last, as the system would. */
    public static Activity startNext(Activity from) {
        // getNextStartedActivity removes the intent it returns, so calling this twice for the same
        // start fails the second time.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError("no activity started by " + from);
        }
        try {
            // The intent must name its component, because the class is loaded from it.
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            Activity started = Robolectric.buildActivity(type, next).setup().get();
            idle();
            return started;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The page shown in the navigation activity's frame. */
    public static Fragment shownPage(FragmentActivity activity) {
        // null when the frame holds no fragment.
        return activity.getSupportFragmentManager().findFragmentById(R.id.framelayout);
    }

    /** Runs the main looper for what is due now, and the services started meanwhile. */
    public static void idle() {
        // runServices runs first for services started by earlier code, and again for those started
        // by the messages just run.
        runServices();
        shadowOf(Looper.getMainLooper()).idle();
        runServices();
    }

    /** Lets time pass: the main looper's clock and real time (background threads) alike. */
    public static void run(long millis) {
        // Bounded by wall-clock time, and each step takes at least 5 ms, so run(2000) makes at
        // most about 400 steps and moves the looper clock by up to about 4 s.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /** Runs the app until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMillis, BooleanSupplier condition) {
        // The app and the stand-ins work over real sockets and threads: on a busy machine that
        // takes many times longer than alone, so no wait gives up before a minute.
        long end = System.currentTimeMillis() + Math.max(timeoutMillis, 60000);
        // The condition is checked before each step, so one that already holds returns without
        // stepping; await(..., 20000) gives up only after 60 s.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            step();
        }
    }

    /** The number of rows of a content provider of the app that match the selection (null: all). */
    public static int rows(Uri uri, String where) {
        // Returns -1 when the provider gives no cursor; try-with-resources closes the cursor and
        // skips a null one.
        try (Cursor cursor = app().getContentResolver().query(uri, null, where, null, null)) {
            return cursor == null ? -1 : cursor.getCount();
        }
    }

    /** The stored value of the app's action with this id; -1 while it has none. */
    public static int actionValue(int id) {
        try (Cursor cursor = app().getContentResolver().query(ActionsContentProvider.CONTENT_URI, new String[]{"value"}, "id = ?", new String[]{String.valueOf(id)}, null)) {
            // Also -1 when no action has this id, because moveToFirst is then false.
            return cursor.moveToFirst() ? cursor.getInt(0) : -1;
        }
    }

    /** Sends an action's value (value1) as the app's screens do, with request id 5. */
    public static void executeAction(int id, int value) {
        Bundle params = new Bundle();
        params.putInt(ExecuteActionsCommand.PARAM_ID, id);
        params.putInt(ExecuteActionsCommand.PARAM_VALUE1, value);
        // Fails when startCommandForResult returns false, that is when the command was not
        // started.
        assertTrue(NikoNetworkManager.getInstance().startCommandForResult(5, ExecuteActionsCommand.class, params, params));
    }

    /**
     * Ends the app of a test (connection closed, services destroyed, the managers it keeps in
     * statics dropped), so that the next test of the class starts it afresh; call it in @After.
     */
    public static void reset() {
        try {
            // Closes the connection first, so the app stops using its services before they are
            // destroyed below.
            NikoNetworkManager.getInstance().closeEverything();
            idle();
        } catch (RuntimeException e) {
            // a test that failed half-way may leave the connection half made
        }
        for (ServiceController<? extends Service> controller : SERVICES.values()) {
            controller.destroy();
        }
        SERVICES.clear();
        // A public static that would otherwise carry the last test's connection type into the next
        // one.
        NikoNetworkManager.connectionType = NikoNetworkManager.CONNECTION_TYPE.NONE;
        for (Class<?> type : new Class<?>[]{NikoNetworkManager.class, NhcManager.class, NacsManager.class,
                History.class, FlowReRunScheduler.class, GatewayManager.class, AbstractCommandService.class,
                AbstractContentProvider.class}) {
            // Only static fields whose type is the class itself, or SQLiteOpenHelper, are nulled.
            // The next getInstance or provider query then builds new ones, and every other static
            // keeps its value.
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers())
                        && (field.getType() == type || field.getType() == SQLiteOpenHelper.class)) {
                    try {
                        field.setAccessible(true);
                        // For a static final field of those types, set throws
                        // IllegalAccessException even after setAccessible, and the reset fails
                        // with an AssertionError.
                        field.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
    }

    /** The running instance of a service the app started or bound, or null. */
    public static <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type);
        // null both for a service never created and for one destroyed since.
        return controller == null ? null : type.cast(controller.get());
    }

    private static void step() {
        runServices();
        // idleFor moves the looper clock 10 ms and runs the messages due by then; the real sleep
        // lets other threads work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the caller's loop goes on stepping.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * bindService hands over the binder that is registered when it is called, so each service of
     * the manifest gets one that creates the service when the app first uses the binder.
     */
    private static void hostServices() {
        // a normal permission of the manifest, which a device grants at install
        shadowOf((android.app.Application) app()).grantPermissions(android.Manifest.permission.BLUETOOTH);
        try {
            // The services come from the package's manifest entries, read with GET_SERVICES.
            ServiceInfo[] services = app().getPackageManager()
                    .getPackageInfo(app().getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : services) {
                final Class<? extends Service> type = Class.forName(info.name).asSubclass(Service.class);
                Intent intent = new Intent(app(), type);
                // A local bind resolves through queryLocalInterface, so the service is created
                // through running only when the app first uses the binder. The service's own
                // binder then answers, and null is returned when onBind gives none.
                IBinder binder = new Binder() {
                    @Override
                    public IInterface queryLocalInterface(String descriptor) {
                        // onBind is called on every query with a new intent, and running replaces
                        // a service that has stopped itself.
                        IBinder real = running(type).onBind(new Intent(app(), type));
                        return real == null ? null : real.queryLocalInterface(descriptor);
                    }
                };
                // Registers the binder for this explicit intent, so bindService hands it over as
                // if the system had bound the service.
                shadowOf((android.app.Application) app())
                        .setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Creates and starts what the app started (a start and the bind that follows it are recorded
     * alike, so a repeat of the intent just before is the bind) and destroys what was stopped.
     */
    private static void runServices() {
        // The first call for a new Application drops the previous test's controllers without
        // destroying them and registers fresh binders.
        if (hosted != app()) {
            hosted = app();
            SERVICES.clear();
            hostServices();
        }
        ShadowApplication shadowApp = shadowOf((android.app.Application) app());
        Intent intent;
        Intent previous = null;
        // getNextStartedService removes each intent it returns. A second intent equal to the one
        // just before it (filterEquals) is the bind and is skipped. previous is then cleared, so a
        // run of A, A, A starts A twice and skips once.
        while ((intent = shadowApp.getNextStartedService()) != null) {
            if (previous != null && previous.filterEquals(intent)) {
                previous = null;
                continue;
            }
            previous = intent;
            ServiceController<? extends Service> controller = controller(intent.getComponent());
            if (controller != null) {
                // controller creates the service if it is missing, so a start calls onCreate once,
                // then onStartCommand with flags 0 and the next start id.
                controller.get().onStartCommand(intent, 0, ++startId);
            }
        }
        // Services stopped with stopService are destroyed by class name.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent());
        }
        // Keys are copied to an array because entries are removed inside the loop; a service that
        // called stopSelf is destroyed here.
        for (Class<?> type : SERVICES.keySet().toArray(new Class<?>[0])) {
            if (shadowOf(SERVICES.get(type).get()).isStoppedBySelf()) {
                SERVICES.remove(type).destroy();
            }
        }
    }

    private static ServiceController<? extends Service> controller(ComponentName component) {
        try {
            // A class that cannot be loaded gives null, and runServices ignores that intent.
            return SERVICES.containsKey(Class.forName(component.getClassName()))
                    ? SERVICES.get(Class.forName(component.getClassName()))
                    : create(Class.forName(component.getClassName()).asSubclass(Service.class));
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static Service running(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = SERVICES.get(type);
        // A service that stopped itself is destroyed and replaced by a new instance, so a bind
        // after stopSelf gets a live service.
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            SERVICES.remove(type).destroy();
            controller = null;
        }
        return (controller != null ? controller : create(type)).get();
    }

    private static ServiceController<? extends Service> create(Class<? extends Service> type) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type, new Intent(app(), type));
        // Stored before create, so a bind during onCreate that reaches running finds this
        // controller and does not create a second one.
        SERVICES.put(type, controller);
        controller.create();
        return controller;
    }

    private static void destroy(ComponentName component) {
        // Keys are copied to an array so that matching entries can be removed while iterating.
        for (Class<?> type : SERVICES.keySet().toArray(new Class<?>[0])) {
            if (type.getName().equals(component.getClassName())) {
                SERVICES.remove(type).destroy();
            }
        }
    }
}
