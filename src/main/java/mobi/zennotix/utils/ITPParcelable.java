package mobi.zennotix.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A {@link Parcelable} that fills an existing instance from a {@link Parcel}, so that
 * {@link ITPParcelableCreator} can rebuild it through its no-argument constructor.
 */
public interface ITPParcelable extends Parcelable {

    /**
     * Reads the fields in the order writeToParcel wrote them.
     *
     * @param in the parcel to read from.
     */
    void readFromParcel(Parcel in);
}
