/*
 * Round-trips a Location through an Android Parcel under Robolectric. It checks that every field
 * comes back unchanged: the values loaded from JSON, the local edits made afterwards, and the
 * sequence, which the test never sets.
 */
package mobi.zennotix.utils;

import android.os.Parcel;

import be.quanovik.homecontrol.models.Location;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ITPParcelableCreatorTest {

    /**
     * A location handed to the edit screen comes back from a Parcel through its CREATOR.
     */
    @Test
    public void locationSurvivesAParcel() {
        Location location = new Location();
        location.setSystem("0.0.0.0");
        // The JSON supplies id 3 and name Kitchen. The expected unique id is that id, an
        // underscore, then the system set on the line above.
        location.constructFromJSON(new JsonParser().parse("{\"id\": 3, \"name\": \"Kitchen\"}"));
        // Renaming after the JSON load must leave the JSON name readable as the original name, so
        // both survive the parcel separately.
        location.setName("Cooking");
        location.setIconIndex(5);

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(location, 0);
        // Rewinds to the start, because readParcelable reads from the current position, which is
        // past the written data after writeParcelable.
        parcel.setDataPosition(0);
        Location copy = parcel.readParcelable(Location.class.getClassLoader());
        parcel.recycle();

        assertEquals(3, copy.getId());
        assertEquals("3_0.0.0.0", copy.getUniqueId());
        assertEquals("Cooking", copy.getName());
        assertEquals("Kitchen", copy.getOriginalName());
        assertEquals("0.0.0.0", copy.getSystem());
        assertEquals(5, copy.getIconIndex());
        // The sequence is never set in this test, so 99 is what the copy reports for a location
        // without one.
        assertEquals(99, copy.getSequence());
    }
}
