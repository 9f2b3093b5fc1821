/*
 * Exercises the trip content provider through the app's ContentResolver under Robolectric. Trips
 * are stored via Host.storeTrip, then read back, changed and deleted through the collection URI
 * and per-trip item URIs, with row counts and the note column checked. Unknown paths, and insert
 * on an item URI, are expected to throw IllegalArgumentException. The last test writes a version-1
 * table by hand and expects the provider to add category with a default while keeping the old row.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TripContentProviderTest {

    private final ContentResolver resolver = Host.app().getContentResolver();

    /**
     * Returns the note of the first matching row, or null when the URI matches no row, which is
     * how the tests detect a deleted trip.
     */
    private String note(Uri uri) {
        try (Cursor cursor = resolver.query(uri, new String[] {"note"}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    @Test
    public void tripsAndSingleTripUrisQueryInsertUpdateAndDelete() {
        Uri first = Host.storeTrip("First", 1000, 1700000000000L, "BUSINESS");
        Uri second = Host.storeTrip("Second", 2000, 1700001000000L, "PRIVATE");
        // Ids count from 1 in a new database, so the second stored trip is expected at id 2.
        assertEquals(TripContentProvider.CONTENT_URI + "/2", second.toString());
        assertEquals("Second", note(second));
        try (Cursor all = resolver.query(TripContentProvider.CONTENT_URI, null, null, null, null)) {
            assertEquals(2, all.getCount());
        }

        ContentValues values = new ContentValues();
        values.put("note", "Changed");
        assertEquals(1, resolver.update(first, values, null, null));
        assertEquals("Changed", note(first));
        assertEquals("Second", note(second));

        // a selection on an item URI only narrows that row
        assertEquals(1, resolver.delete(first, "1 = 1 or note = ?", new String[] {"Second"}));
        assertNull(note(first));
        assertEquals("Second", note(second));
        values.put("note", "Private");
        // Only the second trip is PRIVATE and the first is already deleted, so exactly one row
        // changes.
        assertEquals(1, resolver.update(TripContentProvider.CONTENT_URI, values, "category = ?", new String[] {"PRIVATE"}));
        assertEquals("Private", note(second));
        assertEquals(1, resolver.delete(TripContentProvider.CONTENT_URI, "note = ?", new String[] {"Private"}));
        assertNull(note(second));

        // a trip stored without a purpose gets the column's default
        Uri unset = Host.storeTrip("No purpose", 500, 1700002000000L, null);
        try (Cursor cursor = resolver.query(unset, new String[] {"category"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("BUSINESS", cursor.getString(0));
        }
    }

    @Test
    public void otherUrisAreRefused() {
        Uri other = Uri.parse("content://eu.ralnevia.apps.android.mlb.tripcontentprovider/cars");
        Uri item = Uri.withAppendedPath(TripContentProvider.CONTENT_URI, "1");
        assertThrows(IllegalArgumentException.class, () -> resolver.query(other, null, null, null, null));
        // Insert is expected only on the collection URI; an item URI is refused just like an
        // unknown path.
        assertThrows(IllegalArgumentException.class, () -> resolver.insert(item, new ContentValues()));
        assertThrows(IllegalArgumentException.class, () -> resolver.update(other, new ContentValues(), null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.delete(other, null, null));
    }

    @Test
    public void versionOneDatabaseGetsTheCategoryColumnAndKeepsItsRows() {
        // The old schema must be written before any resolver call, because the first query opens
        // the database and triggers the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.app().getDatabasePath("tripdb"), null);
        old.execSQL("CREATE TABLE trip(_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT NOT NULL, start_address TEXT, start_latitude REAL NOT NULL, start_longitude REAL NOT NULL, destination_address TEXT, destination_latitude REAL NOT NULL, destination_longitude REAL NOT NULL, distance REAL NOT NULL, average_accuracy REAL NOT NULL, odometer_start REAL, start_date INTEGER NOT NULL, end_date INTEGER NOT NULL, exported INTEGER NOT NULL DEFAULT 0)");
        old.execSQL("INSERT INTO trip(note, start_latitude, start_longitude, destination_latitude, destination_longitude, distance, average_accuracy, start_date, end_date) VALUES ('Old trip', 48.1, 11.5, 48.2, 11.6, 1000, 5, 1, 2)");
        // Marks the file as version 1 so the provider treats it as older than its current schema.
        old.setVersion(1);
        old.close();

        try (Cursor cursor = resolver.query(TripContentProvider.CONTENT_URI, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("Old trip", cursor.getString(cursor.getColumnIndex("note")));
            assertEquals("BUSINESS", cursor.getString(cursor.getColumnIndex("category")));
        }
    }
}
