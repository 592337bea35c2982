/*
 * Supplies one app-wide event bus. Register, unregister and post calls run on the Android main
 * thread and are passed to a single static Otto Bus. Calls made on another thread are queued to
 * the main looper through a Handler. Objects registered from the main thread are also recorded in
 * a public list, and getList summarises that list as a count per class name. Exceptions thrown by
 * the underlying bus are swallowed, so a failed call makes no change and reports nothing.
 */
package be.quanovik.homecontrol.utils;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static holder. getBus creates the MainThreadBus on first use and returns that same instance
 * after that.
 */
public class BusProvider {
    private static Bus sBus;

    /**
     * Objects whose registration succeeded on the main thread, in registration order. Duplicates
     * are kept. getList reads this list.
     */
    public static ArrayList<Object> list = new ArrayList<>();

    public static Bus getBus() {
        if (sBus == null){
            sBus = new MainThreadBus();
        }
        return sBus;
    }

    /**
     * Counts the entries of list by simple class name and returns one "Name : count" line per
     * class. For example, two objects of class A and one of class B give "A : 2" and "B : 1", each
     * followed by a newline. The line order follows HashMap iteration, so it is not fixed.
     */
    public static String getList() {
        HashMap<String, Integer> map = new HashMap<>();
        for (int i = 0; i < list.size(); i++) {
            Object obj = list.get(i);

            int amount = 0;
            if (map.containsKey(obj.getClass().getSimpleName())) {
                amount = map.get(obj.getClass().getSimpleName());
            }
            map.put(obj.getClass().getSimpleName(), amount + 1);
        }

        StringBuilder builder = new StringBuilder();
        for (String key : map.keySet()) {
            builder.append(key + " : " + map.get(key));
            builder.append("\n");
        }

        return builder.toString();
    }

    /**
     * Otto bus subclass that moves every call onto the main looper before passing it to the shared
     * static _bus.
     */
    public static class MainThreadBus extends Bus {

        private Handler _handler;
        /**
         * Static, so every MainThreadBus instance passes its calls to the same Bus. It is created
         * by the first constructor call.
         */
        private static Bus _bus;

        public MainThreadBus() {
            // Bound to the main looper, so any Runnable posted here runs on the UI thread,
            // whichever thread created this object.
            _handler = new Handler(Looper.getMainLooper());
            if (_bus == null) {
                _bus = new Bus();
            }
        }

        @Override
        public void register(final Object obj) {

            // On the main thread the call happens at once, so the object is registered before
            // register returns.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    _bus.register(obj);
                    BusProvider.list.add(obj);
                } catch (Exception e){
                    // Ignore registration failures
                }
            } else {
                // From any other thread the registration is deferred to the main thread. It has
                // not happened yet when this method returns.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _bus.register(obj);
                        } catch (Exception e){
                            // Ignore registration failures
                        }
                    }
                });
            }
        }

        @Override
        public void unregister(final Object obj) {

            // Same threading split as register: the removal is immediate on the main thread and
            // queued from any other thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    _bus.unregister(obj);
                    BusProvider.list.remove(obj);
                } catch (Exception e){
                    // Ignore unregistration failures
                }
            } else {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _bus.unregister(obj);
                            BusProvider.list.remove(obj);
                        } catch (Exception e){
                            // Ignore unregistration failures
                        }
                    }
                });
            }
        }

        @Override
        public void post(final Object event) {

            // On the main thread, subscribers receive the event before post returns. From other
            // threads the event is delivered later, in the order the posts were queued.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                try {
                    _bus.post(event);
                } catch (Exception e){
                    // Ignore post failures
                }
            } else {
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _bus.post(event);
                        } catch (Exception e){
                            // Ignore post failures
                        }
                    }
                });
            }
        }
    }
}
