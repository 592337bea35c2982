/*
 * Posts to the main thread while letting its owner be garbage collected; subclasses reach the
 * owner through hasRef and getRef.
 */
package be.quanovik.homecontrol.utils;

import android.os.Looper;

import java.lang.ref.WeakReference;

/**
 * Main-thread handler that holds its owner weakly, so pending messages don't keep an activity,
 * service or view alive. handleMessage should check hasRef() before using getRef().
 */
public class Handler<T> extends android.os.Handler {

    private final WeakReference<T> mRef;

    public Handler(T ref) {
        // The main looper is used whatever thread creates the handler, so handleMessage always
        // runs on the UI thread.
        super(Looper.getMainLooper());
        mRef = new WeakReference<>(ref);
    }

    protected boolean hasRef() {
        return mRef.get() != null;
    }

    protected T getRef() {
        return mRef.get();
    }
}
