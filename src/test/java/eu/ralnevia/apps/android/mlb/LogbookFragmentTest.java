/*
 * Drives the logbook screen of MainActivity under Robolectric: trips are written straight into
 * TripContentProvider through Host.storeTrip, the logbook is opened from the navigation drawer,
 * and the list is polled until its cursor has loaded. The tests cover the trip detail screen with
 * its save and delete round trip, list formatting, search and sort, address lookup answered by the
 * Geocoding shadow, deleting, and sharing or saving exports. The list loads in the background, so
 * row checks first wait through Host.waitFor, and showLogbook has to run before logbook is used.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import eu.ralnevia.apps.android.mlb.ui.LogbookFragment;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.TripActivity;

/**
 * Each Geocoder the app creates answers with "Street <latitude>", so looked-up addresses are
 * predictable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class LogbookFragmentTest {

    private MainActivity activity;
    /**
     * Set by showLogbook; null until then.
     */
    private LogbookFragment logbook;

    @Before
    public void openLogbook() {
        // Granted and bound before the activity is set up, so MainActivity starts with location
        // access and a TrackingService to bind.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.bindableTrackingService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
    }

    private void showLogbook() {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // Selecting the drawer entry replaces the container's fragment, so the fragment is looked
        // up only after the looper has run the transaction.
        navigation.getMenu().performIdentifierAction(R.id.item_logbook, 0);
        Host.idle();
        logbook = (LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitForRows(-1);
    }

    /** Waits for the list to be shown with the given number of rows (any number when negative). */
    private void waitForRows(int rows) {
        // Adapter and cursor appear only once the background load finishes; -1 accepts any row
        // count, which showLogbook uses before a test knows how many trips are listed.
        Host.waitFor(() -> logbook.getListAdapter() != null
                && ((SimpleCursorAdapter) logbook.getListAdapter()).getCursor() != null
                && (rows < 0 || logbook.getListAdapter().getCount() == rows));
    }

    private String rowText(int position, int id) {
        ListView list = logbook.getListView();
        // Builds a fresh row view from the adapter for the position instead of reading a laid-out
        // child, so rows off screen can be read too.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private TripActivity openTrip(int position) {
        ListView list = logbook.getListView();
        // Clicking a row starts TripActivity for a result; peeking leaves the request queued for
        // returnFrom, and the trip screen is built from the intent since Robolectric does not
        // launch it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TripActivity.class, intent).setup().get();
    }

    private void returnFrom(TripActivity trip) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Save and delete finish TripActivity; its result code is then handed to MainActivity by
        // hand, and idling lets the logbook react as it would when the system returns.
        assertTrue(trip.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(trip).getResultCode(), null);
        Host.idle();
    }

    @Test
    public void tripDetailsSaveTheNoteAndDeleteTheTrip() {
        // 12500 m is shown as "12.5 km" under the default unit.
        Host.storeTrip("Customer visit", 12500, 1700000000000L, "BUSINESS");
        showLogbook();
        waitForRows(1);

        TripActivity trip = openTrip(0);
        TextView details = trip.findViewById(R.id.details_textview);
        assertTrue(details.getText().toString().contains("12.5 km"));
        // A business trip gets a reimbursement, so no dash appears.
        assertFalse(details.getText().toString().contains("Reimbursement: -"));
        EditText note = trip.findViewById(R.id.note_edittext);
        assertEquals("Customer visit", note.getText().toString());
        note.setText("Visit at ACME");
        ((RadioButton) trip.findViewById(R.id.private_radio)).setChecked(true);
        shadowOf(trip).clickMenuItem(R.id.action_save);
        returnFrom(trip);
        // The list reloads after the returned result, so the saved note turns up in the first row.
        Host.waitFor(() -> "Visit at ACME".equals(rowText(0, R.id.note_textview)));

        // like the exports, a private trip gets no reimbursement under this setting
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putBoolean("reimbursementForPrivateTrip", true).commit();
        trip = openTrip(0);
        details = trip.findViewById(R.id.details_textview);
        // With the trip now private and the setting on, TripFragment shows a dash in place of the
        // reimbursement.
        assertTrue(details.getText().toString().contains("Reimbursement: -\n"));
        shadowOf(trip).clickMenuItem(R.id.action_delete);
        returnFrom(trip);
        // Deleting must empty both the list and the content provider.
        waitForRows(0);
        Cursor cursor = Host.app().getContentResolver().query(TripContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }

    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        for (int i = 0; i < logbook.getListAdapter().getCount(); i++) {
            notes.add(rowText(i, R.id.note_textview));
        }
        return notes;
    }

    /**
     * Ordered by _id, so rows come back in insertion order.
     */
    private Cursor trips(String selection) {
        return Host.app().getContentResolver().query(TripContentProvider.CONTENT_URI, null, selection, null, "_id");
    }

    private AlertDialog choose(int action) {
        // Clearing the last dialog first makes a menu action that shows none yield null, which the
        // storage permission test relies on.
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(action);
        Host.idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void listShowsNoteDateAndDistanceInTheChosenUnitOrEmptyText() {
        showLogbook();
        // With no trips the list shows the empty view text.
        waitForRows(0);
        assertEquals(activity.getString(R.string.nothing_in_logbook),
                ((TextView) logbook.getListView().getEmptyView()).getText().toString());

        // Switched before storing, so rows are formatted in the new unit; with 1001 they come out
        // in miles and feet.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("unit", "1001").commit();
        Host.storeTrip("Later", 1609.344, 1700003600000L, "BUSINESS");
        Host.storeTrip("Earlier", 800, 1700000000000L, "PRIVATE");
        waitForRows(2);
        // Rows are ordered by date, oldest first, so Earlier leads although it was stored second.
        assertEquals(Arrays.asList("Earlier", "Later"), notes());
        assertEquals(LocationFormat.formatDateTime(new java.util.Date(1700000000000L)), rowText(0, R.id.date_textview));
        // 800 m is below a mile and shows in feet: 800 / 0.3048 ≈ 2624.67, with a thousands
        // separator.
        assertEquals("2,624.67 ft", rowText(0, R.id.distance_textview));
        // 1609.344 m is exactly one mile.
        assertEquals("1 mi", rowText(1, R.id.distance_textview));
    }

    @Test
    public void searchFiltersNotesAndReverseSortFlipsAndIsKept() {
        Host.storeTrip("Visit Berlin", 1000, 1700000000000L, "BUSINESS");
        Host.storeTrip("Shopping", 1000, 1700001000000L, "PRIVATE");
        Host.storeTrip("Visit Paris", 1000, 1700002000000L, "BUSINESS");
        showLogbook();
        waitForRows(3);

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        // "visit" matches both notes starting with "Visit" despite the case, leaving two rows.
        search.setQuery("visit", false);
        waitForRows(2);
        assertEquals(Arrays.asList("Visit Berlin", "Visit Paris"), notes());
        // Clearing the query brings back all three rows.
        search.setQuery("", false);
        waitForRows(3);

        // Reversing puts the newest trip first.
        shadowOf(activity).clickMenuItem(R.id.action_reverse_sort_order);
        Host.waitFor(() -> "Visit Paris".equals(rowText(0, R.id.note_textview)));
        assertEquals(Arrays.asList("Visit Paris", "Shopping", "Visit Berlin"), notes());
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.item_recording, 0);
        // Leaving for the Recording screen and reopening the logbook builds a new fragment, and
        // the reversed order must still hold.
        showLogbook();
        waitForRows(3);
        assertEquals(Arrays.asList("Visit Paris", "Shopping", "Visit Berlin"), notes());
    }

    @Test
    public void searchAddressesFillsTheMissingOnes() {
        Host.storeTrip("No addresses", 1000, 1700000000000L, "BUSINESS");
        ContentValues home = new ContentValues();
        home.put("start_address", "Home");
        // storeTrip returns the item URI, so this update sets a start address on that trip only.
        Host.app().getContentResolver().update(Host.storeTrip("From home", 1000, 1700001000000L, "BUSINESS"), home, null, null);
        showLogbook();
        AlertDialog question = choose(R.id.action_search_addresses);
        // Confirming starts the lookup; the toast marks its end.
        click(question, AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> activity.getString(R.string.finished_address_search).equals(ShadowToast.getTextOfLatestToast()));
        Cursor trip = trips(null);
        assertTrue(trip.moveToFirst());
        // The trip without addresses gets both from the shadow: the start at latitude 48.1, the
        // destination at 48.2.
        assertEquals("Street 48.1", trip.getString(trip.getColumnIndex("start_address")));
        assertEquals("Street 48.2", trip.getString(trip.getColumnIndex("destination_address")));
        assertTrue(trip.moveToNext());
        // An address already set is kept; only the missing destination is filled.
        assertEquals("Home", trip.getString(trip.getColumnIndex("start_address")));
        assertEquals("Street 48.2", trip.getString(trip.getColumnIndex("destination_address")));
        trip.close();
    }

    @Test
    public void deleteRemovesExportedTripsOnlyOrAll() {
        Host.storeTrip("Exported", 1000, 1700000000000L, "BUSINESS");
        Host.storeTrip("New", 1000, 1700001000000L, "BUSINESS");
        ContentValues exported = new ContentValues();
        exported.put("exported", 1);
        // Only the trip noted "Exported" is marked exported.
        Host.app().getContentResolver().update(TripContentProvider.CONTENT_URI, exported, "note = ?", new String[] {"Exported"});
        showLogbook();
        waitForRows(2);

        // The second item of the delete dialog removes exported trips only, leaving "New".
        shadowOf(choose(R.id.action_delete)).clickOnItem(1);
        waitForRows(1);
        assertEquals(Arrays.asList("New"), notes());
        assertEquals(activity.getString(R.string.logbook_deleted), ShadowToast.getTextOfLatestToast());

        // The first item removes every trip.
        shadowOf(choose(R.id.action_delete)).clickOnItem(0);
        waitForRows(0);
        assertEquals(0, trips(null).getCount());
    }

    /** Shares in the given format (0 CSV, 1 Excel, 2 HTML) and returns the shared file. */
    private File share(int format, int button, String mimeType) {
        // The format is picked from the list, then the button picks which trips: in these tests
        // the positive button exports every trip and the neutral one only trips not yet exported.
        AlertDialog formats = choose(R.id.action_share);
        shadowOf(formats).clickOnItem(format);
        click(formats, button);
        // The file is prepared in the background, so the chooser is awaited.
        Host.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(mimeType, send.getType());
        android.net.Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("eu.ralnevia.apps.android.mlb.fileprovider", stream.getAuthority());
        // The shared file lies in the cache directory under the URI's last path segment.
        return new File(Host.app().getCacheDir(), stream.getLastPathSegment());
    }

    @Test
    public void shareSendsEachFormatAndTagsTheTripsSoOnlyNewSkipsThem() throws Exception {
        Host.storeTrip("To share", 1000, 1700000000000L, "BUSINESS");
        showLogbook();

        String csv = new String(Files.readAllBytes(share(0, AlertDialog.BUTTON_POSITIVE, "text/plain").toPath()), StandardCharsets.UTF_8);
        String[] lines = csv.split(System.lineSeparator());
        // Header, one trip row, sum row and a generated-by line.
        assertEquals(4, lines.length);
        assertTrue(lines[0].startsWith("Departure date,"));
        assertTrue(lines[1].endsWith(",To share,Business trip"));
        // The sum row starts with an empty first column and a total of 1 for the single 1000 m
        // trip.
        assertTrue(lines[2].startsWith(",Sum,1,"));
        assertTrue(lines[3].startsWith("\"Generated by"));
        // Sharing all trips tagged the one trip as exported.
        assertEquals(0, trips("exported = 0").getCount());

        // The neutral button exports only untagged trips, and the CSV share tagged the only one,
        // so the sheet has no trip rows and its sum lands in row 1.
        try (InputStream in = Files.newInputStream(share(1, AlertDialog.BUTTON_NEUTRAL, "application/vnd.ms-excel").toPath())) {
            org.apache.poi.ss.usermodel.Sheet sheet = new HSSFWorkbook(in).getSheetAt(0);
            assertEquals("Departure date", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Sum", sheet.getRow(1).getCell(1).getStringCellValue());
            assertTrue(sheet.getRow(3).getCell(0).getStringCellValue().startsWith("Generated by"));
        }

        // The positive button exports all trips again, tagged or not, so the trip appears in the
        // HTML table.
        String html = new String(Files.readAllBytes(share(2, AlertDialog.BUTTON_POSITIVE, "text/html").toPath()), StandardCharsets.UTF_8);
        assertTrue(html.contains("<th>Departure date</th>"));
        assertTrue(html.contains(">To share</td>"));
        assertTrue(html.contains("<tfoot>"));
        assertTrue(html.contains("Generated by"));

        // an export that writes no file tags no trip
        Host.storeTrip("Unsent", 1000, 1700001000000L, "BUSINESS");
        File cache = Host.app().getCacheDir();
        // Moves the cache directory away and puts a plain file in its place, so writing the export
        // file fails.
        assertTrue(cache.renameTo(new File(cache.getPath() + ".away")) && cache.createNewFile());
        AlertDialog formats = choose(R.id.action_share);
        shadowOf(formats).clickOnItem(0);
        click(formats, AlertDialog.BUTTON_NEUTRAL);
        Host.waitFor(() -> activity.getString(R.string.failed_to_prepare_file).equals(
                String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        // The failed export leaves the new trip untagged.
        assertEquals(1, trips("exported = 0").getCount());
    }

    @Test
    public void saveAsksForStorageThenCopiesOnlyNewTripsToDownloads() throws Exception {
        Host.storeTrip("Old", 1000, 1700000000000L, "BUSINESS");
        ContentValues exported = new ContentValues();
        exported.put("exported", 1);
        // With no selection this marks every stored trip, which at this point is only "Old".
        Host.app().getContentResolver().update(TripContentProvider.CONTENT_URI, exported, null, null);
        Host.storeTrip("Fresh", 1000, 1700001000000L, "BUSINESS");
        showLogbook();

        // Without the storage permission no dialog appears; the activity asks for
        // WRITE_EXTERNAL_STORAGE instead.
        assertNull(choose(R.id.action_save_on_usb));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once granted, the neutral button saves only untagged trips.
        click(choose(R.id.action_save_on_usb), AlertDialog.BUTTON_NEUTRAL);
        Host.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Logbook saved to /Download/trips_"));

        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file lands in Downloads, holding "Fresh" but not "Old".
        assertEquals(1, saved.length);
        String csv = new String(Files.readAllBytes(saved[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(csv.contains("Fresh"));
        assertFalse(csv.contains("Old"));
        // No trips_ file may be left in the cache directory after the copy.
        assertEquals(0, Host.app().getCacheDir().listFiles((dir, name) -> name.startsWith("trips_")).length);
    }
}
