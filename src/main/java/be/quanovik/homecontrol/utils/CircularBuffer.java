package be.quanovik.homecontrol.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

/**
 * Circular buffer optimized for indexing the array.
 *
 * @param <O> type of data stored in the buffer.
 */
public class CircularBuffer<O> {
    // TODO this might not be the most efficient way to create a circular buffer
    private static final int ARRAY_INIT = 128;

    /**
     * Write slot is mPointer % mMaxSize, so after wrapping the newest item overwrites the oldest.
     * The array grows lazily up to mMaxSize.
     */
    private Object[] mDataArray;

    private final Object mLock;

    private int mMaxSize;
    /**
     * Counts every add ever made, not the current size; size() is min(mPointer, mMaxSize).
     */
    private int mPointer;

    public interface Callback<T> {
        void call(T object);
    }

    public CircularBuffer(int maxSize){
        mLock = new Object();
        mMaxSize = maxSize;
        mPointer = 0;
        // Starts with at most 128 slots and doubles on demand, so maxSize 300 grows 128, 256, 300.
        growArray(Math.min(maxSize, ARRAY_INIT));
    }

    /**
     * Used by cloned(); the max size becomes the length of the given array.
     */
    private CircularBuffer(Object[] data){
        mLock = new Object();
        mMaxSize = data.length;
        mPointer = 0;
        mDataArray = data;
    }

    public boolean add(O e) {
        synchronized (mLock) {
            // Grows only when the pointer reaches the current length while still below the max. At
            // length 128 and pointer 128 it grows to 256 and writes slot 128.
            if (mPointer >= mDataArray.length && mDataArray.length < mMaxSize) {
                growArray();
            }
            mDataArray[(mPointer++)%mMaxSize] = e;
        }
        return true;
    }

    public boolean contains(Object o) {
        synchronized (mLock) {
            int i;
            // Scans only the filled slots, since order does not matter for membership. o must not
            // be null.
            for (i = 0; i < Math.min(mPointer, mMaxSize); i++) {
                if (o.equals(mDataArray[i])) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clear() {
        synchronized (mLock) {
            mPointer = 0;
            // Keeps the grown array and only drops the references.
            Arrays.fill(mDataArray, 0, mDataArray.length, null);
        }
    }

    public boolean addAll(Collection<? extends O> c) {
        synchronized (mLock) {
            Iterator<? extends O> itr = c.iterator();
            // add takes mLock again, which Java allows because monitors are reentrant, so the
            // whole batch is added without other writers interleaving.
            while (itr.hasNext()) {
                add(itr.next());
            }
        }
        return true;
    }

    /**
     * Iterates over the elements of the array starting with
     * the oldest ones
     */
    public void forEach(Callback<O> callback) {
        synchronized (mLock) {
            int s = size();
            // get(0) is the newest, so counting down from size-1 visits the oldest first. The
            // callback runs while the lock is held.
            for (int i = s; i > 0; ) {
                i--;
                callback.call(get(i));
            }
        }
    }

    public int size() {
        synchronized (mLock) {
            return Math.min(mPointer, mMaxSize);
        }
    }

    /**
     * Makes a new instance of CircularBuffer with a shallow copy
     *
     * @return Clone of this object
     */
    public CircularBuffer<O> cloned() {
        synchronized (mLock) {
            // Shallow copy: the array is new, the elements are shared.
            CircularBuffer<O> clone = new CircularBuffer<>(Arrays.copyOfRange(mDataArray, 0, mDataArray.length));
            clone.mPointer = mPointer;
            return clone;
        }
    }

    private void growArray() {
        growArray(Math.min(mDataArray.length * 2, mMaxSize));
    }

    private void growArray(int newSize) {
        if (mDataArray == null) {
            mDataArray = new Object[newSize];
        } else {
            mDataArray = Arrays.copyOf(mDataArray, newSize);
        }
    }

    @SuppressWarnings("unchecked")
    public O get(int i) {
        synchronized (mLock) {
            if (i > mPointer || i < 0) {
                // Index out of range, throw error
                throw new IllegalArgumentException("Index out of range");
            }
            // Index 0 is the latest write, at mPointer-1. With mMaxSize 4 and mPointer 6, get(0)
            // reads slot 5%4=1 and get(3) reads slot 2.
            return (O) mDataArray[((-i + mPointer - 1) % size())];
        }
    }
}
