/*
 * Creates and versions the SQLite file tripdb, which holds all trips in a single table named trip.
 * At version 2 the table has a category column: onCreate includes it, and onUpgrade adds it to a
 * version 1 database, both with the default 'BUSINESS'. columnNames lists the table's 15 columns
 * in declaration order, and lock is the monitor that TripContentProvider holds around its writes.
 */
package eu.ralnevia.apps.android.mlb;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TripDatabase extends SQLiteOpenHelper {
    public static final String[] columnNames = {"_id", "note", "start_address", "start_latitude", "start_longitude", "destination_address", "destination_latitude", "destination_longitude", "distance", "average_accuracy", "odometer_start", "start_date", "end_date", "exported", "category"};
    static final Object lock = new Object();

    public TripDatabase(Context context) {
        super(context, "tripdb", null, 2);
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onCreate(SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so SQLite does not reuse the ids of deleted rows; exported
        // defaults to 0.
        db.execSQL("CREATE TABLE trip(_id INTEGER PRIMARY KEY AUTOINCREMENT, note TEXT NOT NULL, start_address TEXT, start_latitude REAL NOT NULL, start_longitude REAL NOT NULL, destination_address TEXT, destination_latitude REAL NOT NULL, destination_longitude REAL NOT NULL, distance REAL NOT NULL, average_accuracy REAL NOT NULL, odometer_start REAL, start_date INTEGER NOT NULL, end_date INTEGER NOT NULL, exported INTEGER NOT NULL DEFAULT 0, category TEXT NOT NULL DEFAULT 'BUSINESS')");
    }

    @Override // android.database.sqlite.SQLiteOpenHelper
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Only the step from version 1 to 2 is handled; any other pair of versions leaves the
        // schema unchanged.
        if (oldVersion == 1 && newVersion == 2) {
            db.execSQL("ALTER TABLE trip ADD COLUMN category TEXT NOT NULL DEFAULT 'BUSINESS'");
        }
    }
}
