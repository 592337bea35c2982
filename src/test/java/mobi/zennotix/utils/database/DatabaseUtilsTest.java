/*
 * Builds a Location from one cursor row whose projection lacks the _id and name columns. It checks
 * the fields the row does fill, the 0 left for _id, and that the name falls back to the original
 * name.
 */
package mobi.zennotix.utils.database;

import android.database.MatrixCursor;

import be.quanovik.homecontrol.models.Location;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

    /**
     * The location sync reads its stored rows with a projection without _id and name
     * (ListLocationsCommand) and still builds a Location from each of them.
     */
    @Test
    public void rowOfAPartialProjectionBecomesALocation() {
        // MatrixCursor is an in-memory cursor with exactly these six columns, so any lookup of _id
        // or name finds no column.
        MatrixCursor cursor = new MatrixCursor(new String[]{"unique_id", "id", "system", "sequence", "icon", "original_name"});
        cursor.addRow(new Object[]{"3_0.0.0.0", 3, "0.0.0.0", 2, 7, "Kitchen"});
        cursor.moveToFirst();

        Location location = new Location();
        // The cursor must already sit on a row, hence moveToFirst above; constructFromCursor reads
        // only the current row.
        location.constructFromCursor(cursor);

        assertEquals("3_0.0.0.0", location.getUniqueId());
        assertEquals(3, location.getId());
        assertEquals("0.0.0.0", location.getSystem());
        assertEquals(2, location.getSequence());
        assertEquals(7, location.getIconIndex());
        assertEquals("Kitchen", location.getOriginalName());
        // Without an _id column the row id stays at 0.
        assertEquals(0, location.get_id());
        // No name is stored in the content values, yet getName below answers with the original
        // name Kitchen.
        assertNull(location.getContentValues().getAsString("name"));
        assertEquals("Kitchen", location.getName());
    }
}
