/*
 * Varargs shortcut for building a List from the given elements.
 */
package mobi.zennotix.utils;

import java.util.Arrays;
import java.util.List;

public class ArrayUtils {
    /**
     * this method allows you to write less code when you want to instantiate a List with a predefined list.
     * <pre>
     * List<String> items = ArrayUtils.getList(new String[]{"item1", "item2", "..."});
     * </pre>
     * <p/>
     * could also be written like this:
     * <p/>
     * <pre>
     * List<String> items = ArrayUtils.getList("item1", "item2", "...");
     * </pre>
     *
     * @param objects the specified array.
     * @param <T>     The type of list you want to be returned
     * @return a new List with the specified T-array.
     */
    public static <T> List<T> getList(T... objects) {
        // Arrays.asList returns a fixed-size view backed by the array: set writes through to the
        // array, while add and remove throw UnsupportedOperationException.
        return Arrays.<T>asList(objects);
    }

}
