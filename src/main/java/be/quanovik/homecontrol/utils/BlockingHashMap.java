package be.quanovik.homecontrol.utils;

import android.os.SystemClock;

import java.util.HashMap;

/**
 * Map whose take can wait under one lock until its key is put, the map is cleared, or the timeout
 * passes.
 */
public class BlockingHashMap<K,V> {
    private final HashMap<K,V> mDelegateMap;
    private final Object mLock;

    public BlockingHashMap(){
        mDelegateMap = new HashMap<>();
        mLock = new Object();

    }

    /**
     * Atomic operation
     * Get the value and removes it from the list
     * Returns the item when available, otherwise null without waiting
     * @param k Key Item in the map
     * @return Value item of the map
     */
    public V take(K k) {
        return take(k, 0L);
    }

    /**
     * Atomic operation
     * Get the value and removes it from the list
     * Returns the item when available, otherwise waits for that {@link BlockingHashMap#put(Object, Object)} is called
     * or {@link BlockingHashMap#clear()}, until the timeout expires
     * @param k Key Item in the map
     * @param timeout Timeout for wait operation in ms
     * @return Value item of the map, null in case of timeout
     */
    public V take(K k, long timeout) {
        V data;

        // The deadline is fixed once, so a wakeup for another key shortens the wait rather than
        // restarting it. With a 500 ms timeout and a wakeup after 200 ms, it waits at most 300 ms
        // more.
        long stop = SystemClock.elapsedRealtime() + timeout;

        synchronized (mLock) {
            while (true) {
                data = getAndRemove(k);
                if (data != null) {
                    return data;
                }
                long remaining = stop - SystemClock.elapsedRealtime();
                // A zero timeout ends here at once, which keeps take(k) from reaching wait(0),
                // since wait(0) waits with no time limit.
                if (remaining <= 0L) {
                    return null;
                }
                try {
                    mLock.wait(remaining);
                }
                catch (InterruptedException e) {
                    // Interruption ends the wait with null, the same result as a timeout.
                    return null;
                }
            }
        }

    }

    /**
     * Get value item of the map
     * Only if possible without waiting
     * @param k Key Item in the map
     * @return Value item of the map
     */
    private V getAndRemove(K k) {
        V data = mDelegateMap.get(k);
        // A null value counts as absent, so take keeps waiting and leaves that entry in the map.
        if ( data != null ) {
            mDelegateMap.remove(k);
        }

        return data;
    }

    /**
     * Add Key Value item to the map
     * @param k Key Item in the map
     * @param o Value Item in the map
     */
    public void put(K k, V o) {
        synchronized (mLock) {
            mDelegateMap.put(k, o);
            // notifyAll, because waiters may want different keys and each one rechecks only its
            // own.
            mLock.notifyAll();
        }
    }

    /**
     * Number of elements in the list
     * @return number of items in the list
     */
    public int size() {
        synchronized (mLock) {
            return mDelegateMap.size();
        }
    }

    /**
     * Removes all items from the map
     */
    public void clear() {
        synchronized (mLock) {
            mDelegateMap.clear();

            // Wake up waiting threads
            mLock.notifyAll();
        }
    }

}
