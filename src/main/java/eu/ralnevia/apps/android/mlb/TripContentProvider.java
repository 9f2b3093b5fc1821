/*
 * Exposes the trip table through a ContentProvider with two URI shapes: the collection .../trips
 * and a single row .../trips/<id>. Insert accepts only the collection URI, while query, update and
 * delete accept both, and for the item form they add an _id condition alongside any caller
 * selection. Writes hold TripDatabase.lock while touching the database, and after releasing it
 * each write notifies observers of the request URI, against which query registers its cursors. Any
 * other URI throws IllegalArgumentException.
 */
package eu.ralnevia.apps.android.mlb;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public class TripContentProvider extends ContentProvider {
    /**
     * Its authority must match the one registered in URI_MATCHER; insert builds the item URIs it
     * returns by appending the row id to it.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://eu.ralnevia.apps.android.mlb.tripcontentprovider/trips");
    private static final UriMatcher URI_MATCHER;
    private TripDatabase database;

    static {
        // NO_MATCH is the code match() returns for unmatched URIs, so it can never equal 56832 or
        // 56833.
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // 56832 marks the whole table and 56833 a single row; "#" matches only a numeric path
        // segment, so the id taken below is digits.
        URI_MATCHER.addURI("eu.ralnevia.apps.android.mlb.tripcontentprovider", "trips", 56832);
        URI_MATCHER.addURI("eu.ralnevia.apps.android.mlb.tripcontentprovider", "trips/#", 56833);
    }

    @Override // android.content.ContentProvider
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        int count = 0;
        // The lock serialises this write with any other code that takes TripDatabase.lock; the
        // change notification is sent after the lock is released.
        synchronized (TripDatabase.lock) {
            int match = URI_MATCHER.match(uri);
            if (match != 56832) {
                if (match == 56833) {
                    String lastPathSegment = uri.getLastPathSegment();
                    // With no caller selection the row is chosen by id alone and selectionArgs is
                    // dropped; otherwise the caller's clause is parenthesised, so trips/7 with
                    // "exported=?" deletes where _id=7 and (exported=?).
                    if (TextUtils.isEmpty(selection)) {
                        count = writableDatabase.delete("trip", "_id=" + lastPathSegment, null);
                    } else {
                        count = writableDatabase.delete("trip", "_id=" + lastPathSegment + " and (" + selection + ")", selectionArgs);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid URI provided: " + uri);
                }
            } else {
                // For the collection URI the caller's selection is used as is, and a null
                // selection deletes every row.
                count = writableDatabase.delete("trip", selection, selectionArgs);
            }
        }
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override // android.content.ContentProvider
    public String getType(Uri uri) {
        return null;
    }

    @Override // android.content.ContentProvider
    public Uri insert(Uri uri, ContentValues contentValues) {
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        long rowId;
        synchronized (TripDatabase.lock) {
            int match = URI_MATCHER.match(uri);
            if (match != 56832) {
                throw new IllegalArgumentException("Invalid URI provided: " + uri);
            }
            // insertOrThrow throws when the insert fails, so no notification is sent and no URI is
            // returned in that case.
            rowId = writableDatabase.insertOrThrow("trip", null, contentValues);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        // The new row's item URI: row 5 gives CONTENT_URI + "/5".
        return Uri.parse(CONTENT_URI + "/" + rowId);
    }

    @Override // android.content.ContentProvider
    public boolean onCreate() {
        // Returning false reports to the system that the provider could not start; only a fixed
        // message is logged, not the exception.
        try {
            this.database = new TripDatabase(getContext());
            return true;
        } catch (Exception e) {
            LocationFormat.logInfo("Trip Database failed to initialize. This is a permanent failure that renders the application unusable.");
            return false;
        }
    }

    @Override // android.content.ContentProvider
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase readableDatabase = this.database.getReadableDatabase();
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("trip");
        int match = URI_MATCHER.match(uri);
        if (match != 56832) {
            if (match == 56833) {
                // SQLiteQueryBuilder joins this id condition with the caller's selection using
                // AND; reads take no lock.
                builder.appendWhere("_id=" + uri.getLastPathSegment());
            } else {
                throw new IllegalArgumentException("Invalid URI provided: " + uri);
            }
        }
        Cursor query = builder.query(readableDatabase, projection, selection, selectionArgs, null, null, sortOrder);
        // Lets the cursor's observers receive the notifyChange calls that insert, update and
        // delete make for this URI.
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }

    @Override // android.content.ContentProvider
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        SQLiteDatabase writableDatabase = this.database.getWritableDatabase();
        int count = 0;
        synchronized (TripDatabase.lock) {
            int match = URI_MATCHER.match(uri);
            if (match != 56832) {
                if (match == 56833) {
                    String lastPathSegment = uri.getLastPathSegment();
                    // The WHERE clause is built the same way as in delete: the id alone, or the id
                    // and the parenthesised caller selection with its args.
                    if (TextUtils.isEmpty(selection)) {
                        count = writableDatabase.update("trip", contentValues, "_id=" + lastPathSegment, null);
                    } else {
                        count = writableDatabase.update("trip", contentValues, "_id=" + lastPathSegment + " and (" + selection + ")", selectionArgs);
                    }
                } else {
                    throw new IllegalArgumentException("Invalid URI provided: " + uri);
                }
            } else {
                // A null selection updates every row.
                count = writableDatabase.update("trip", contentValues, selection, selectionArgs);
            }
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}
