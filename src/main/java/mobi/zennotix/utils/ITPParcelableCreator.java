/*
 * Creator that rebuilds an ITPParcelable by reflection: it calls the class's public no-argument
 * constructor, then lets the new object read its own fields from the parcel.
 */
package mobi.zennotix.utils;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

/**
 * A {@link Parcelable.Creator} for every {@link ITPParcelable}:
 * <pre>
 * public static Parcelable.Creator&lt;Item&gt; CREATOR = new ITPParcelableCreator&lt;Item&gt;(Item.class);
 * </pre>
 * The class needs a public no-argument constructor. A subclass that inherits the CREATOR of its
 * parent comes back as the parent class.
 *
 * @param <T> the class to create.
 */
public class ITPParcelableCreator<T extends ITPParcelable> implements Parcelable.Creator<T> {

    private final Class<T> clazz;

    public ITPParcelableCreator(Class<T> clazz) {
        this.clazz = clazz;
    }

    @Override
    public T createFromParcel(Parcel source) {
        T object;
        try {
            // getConstructor finds only public constructors, so a private one, or a non-static
            // inner class, ends here as IllegalStateException.
            object = clazz.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + clazz.getName() + " from a parcel", e);
        }
        object.readFromParcel(source);
        return object;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T[] newArray(int size) {
        // Array.newInstance builds a real array of clazz, so the unchecked cast holds at run time.
        return (T[]) Array.newInstance(clazz, size);
    }
}
