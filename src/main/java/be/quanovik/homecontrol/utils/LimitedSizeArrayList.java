/*
 * Bounds the list to maxSize by trimming from the front after each single add.
 */
package be.quanovik.homecontrol.utils;

import java.util.ArrayList;

/**
 * A list that keeps only the newest maxSize elements: add drops the oldest ones beyond that.
 */
public class LimitedSizeArrayList<T> extends ArrayList<T> {

    private final int mMaxSize;

    public LimitedSizeArrayList(int maxSize) {
        super(maxSize);
        mMaxSize = maxSize;
    }

    @Override
    public boolean add(T t) {
        boolean added = super.add(t);
        while (size() > mMaxSize) {
            // Index 0 is the oldest: with maxSize 3, adding d to [a, b, c] gives [b, c, d].
            remove(0);
        }
        return added;
    }
}
