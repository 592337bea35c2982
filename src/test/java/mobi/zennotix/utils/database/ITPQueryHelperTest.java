/*
 * Drives ITPQueryHelper against the app's real locations table, created through DatabaseHelper. It
 * runs two replace statements keyed on the same unique_id and then one plain insert. Reading the
 * table back shows that only the second row survived, with a default in the column it left
 * unbound, and that the refused insert gave -1.
 */
package mobi.zennotix.utils.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import be.quanovik.homecontrol.database.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ITPQueryHelperTest {

    /**
     * As LocationsContentProvider.bulkInsert: a second row with the same unique_id replaces the
     * first, a column the second row leaves unbound gets its default instead of the first row's
     * value, and a refused row gives -1.
     */
    @Test
    public void replacesOnUniqueIdAndReportsRefusedRows() {
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase database = databaseHelper.getWritableDatabase();
        ITPQueryHelper queryHelper = new ITPQueryHelper(database, "locations");

        // Each prepare call starts a fresh statement, so bindings from an earlier statement do not
        // carry over; the second pass relies on this to leave icon unbound.
        queryHelper.prepareForReplace("3_0.0.0.0");
        queryHelper.bind("id", 3);
        queryHelper.bind("unique_id", "3_0.0.0.0");
        queryHelper.bind("original_name", "Kitchen");
        queryHelper.bind("icon", 7);
        assertNotEquals(-1L, queryHelper.execute());

        // Same unique_id as above, so executing this replaces the first row instead of adding a
        // second one; icon is not bound this time.
        queryHelper.prepareForReplace("3_0.0.0.0");
        queryHelper.bind("id", 3);
        queryHelper.bind("unique_id", "3_0.0.0.0");
        queryHelper.bind("original_name", "Dining room");
        assertNotEquals(-1L, queryHelper.execute());

        queryHelper.prepareForInsert();
        queryHelper.bind("unique_id", "3_0.0.0.0");
        // This insert collides with the existing unique_id and binds no id, so the table refuses
        // it and execute reports -1.
        assertEquals(-1L, queryHelper.execute());
        queryHelper.close();

        Cursor cursor = database.query("locations", new String[]{"original_name", "icon"}, null, null, null, null, null);
        // One row only: the replace kept the count at one, and the refused insert added nothing.
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Dining room", cursor.getString(0));
        // -1 is the icon column's default, which shows that the replace did not keep the first
        // row's 7.
        assertEquals(-1, cursor.getInt(1));
        cursor.close();
        databaseHelper.close();
    }
}
