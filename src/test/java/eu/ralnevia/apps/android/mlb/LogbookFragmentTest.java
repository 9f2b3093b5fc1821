package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.database.Cursor;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import eu.ralnevia.apps.android.mlb.ui.LogbookFragment;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.TripActivity;

@RunWith(RobolectricTestRunner.class)
public class LogbookFragmentTest {

    private MainActivity activity;
    private LogbookFragment logbook;

    @Before
    public void openLogbook() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.bindableTrackingService();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
    }

    private void showLogbook() {
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        navigation.getMenu().performIdentifierAction(R.id.item_logbook, 0);
        Host.idle();
        logbook = (LogbookFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        waitForRows(-1);
    }

    /** Waits for the list to be shown with the given number of rows (any number when negative). */
    private void waitForRows(int rows) {
        Host.waitFor(() -> logbook.getListAdapter() != null
                && ((SimpleCursorAdapter) logbook.getListAdapter()).getCursor() != null
                && (rows < 0 || logbook.getListAdapter().getCount() == rows));
    }

    private String rowText(int position, int id) {
        ListView list = logbook.getListView();
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    private TripActivity openTrip(int position) {
        ListView list = logbook.getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TripActivity.class, intent).setup().get();
    }

    private void returnFrom(TripActivity trip) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(trip.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(trip).getResultCode(), null);
        Host.idle();
    }

    @Test
    public void tripDetailsSaveTheNoteAndDeleteTheTrip() {
        Host.storeTrip("Customer visit", 12500, 1700000000000L, "BUSINESS");
        showLogbook();
        waitForRows(1);

        TripActivity trip = openTrip(0);
        TextView details = trip.findViewById(R.id.details_textview);
        assertTrue(details.getText().toString().contains("12.5 km"));
        EditText note = trip.findViewById(R.id.note_edittext);
        assertEquals("Customer visit", note.getText().toString());
        note.setText("Visit at ACME");
        shadowOf(trip).clickMenuItem(R.id.action_save);
        returnFrom(trip);
        Host.waitFor(() -> "Visit at ACME".equals(rowText(0, R.id.note_textview)));

        trip = openTrip(0);
        shadowOf(trip).clickMenuItem(R.id.action_delete);
        returnFrom(trip);
        waitForRows(0);
        Cursor cursor = Host.app().getContentResolver().query(TripContentProvider.CONTENT_URI, null, null, null, null);
        assertEquals(0, cursor.getCount());
        cursor.close();
    }
}
