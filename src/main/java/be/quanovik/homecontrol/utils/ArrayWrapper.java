/*
 * Copies the given varargs or array into a new mutable ArrayList with the same order, sized to the
 * input.
 */
package be.quanovik.homecontrol.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wrap arrays
 */
public final class ArrayWrapper {
    @SafeVarargs
    public static <T> List<T> wrap(T... objs) {
        List<T> list = new ArrayList<>(objs.length);
        for (T obj : objs) {
            list.add(obj);
        }
        return list;
    }
}
