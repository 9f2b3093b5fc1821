/*
 * Checks the recording screen from end to end. Preferences are set first, then MainActivity is
 * started, GPS fixes are fed through Host.fix, and the start/stop toggle is clicked. The tests
 * then read the views, dialogs, toasts, the trip stored through TripContentProvider, the service's
 * foreground notification and the vibrator. setUp only prepares permission, GPS and the bound
 * service, and each test calls start() itself after writing its preferences. Addresses come from
 * the Host.Geocoding shadow and appear as "Street" plus the latitude.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import eu.ralnevia.apps.android.mlb.service.TrackingService;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;

/**
 * Installs Host.Geocoding for every test here, so address lookups give the "Street 48.1" style
 * results asserted below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.Geocoding.class)
public class RecordingFragmentTest {

    /**
     * The service returned by the binding helper. Tests query it directly, for example isLogging,
     * stopLogging and its foreground notification.
     */
    private TrackingService service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ToggleButton toggle;

    /**
     * Runs before start(), so the activity finds the permission granted, GPS enabled and the
     * service bindable when it is created.
     */
    @Before
    public void showRecording() {
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.enableGps();
        service = Host.bindableTrackingService();
    }

    /**
     * Kept apart from setUp because some preferences have to be written before the activity and
     * fragment read them.
     */
    private void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.idle();
        toggle = activity.findViewById(R.id.start_stop_button);
    }

    /**
     * Stores Booleans as booleans and casts every other value to String, so only Boolean and
     * String values work here.
     */
    private void prefs(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Host.app()).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        editor.commit();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click() {
        toggle.performClick();
        Host.idle();
    }

    /**
     * Returns only after the Note dialog's positive button has become enabled. By then the note
     * field holds the address suggestion, as the toggle test shows.
     */
    private AlertDialog noteDialogOnceLookedUp() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Note", shadowOf(dialog).getTitle().toString());
        Host.waitFor(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        return dialog;
    }

    /**
     * Queries every trip row, asserts that at least one exists and leaves the cursor on the first.
     * The caller must close it.
     */
    private Cursor trips() {
        Cursor cursor = Host.app().getContentResolver().query(TripContentProvider.CONTENT_URI, null, null, null, null);
        assertTrue(cursor.moveToFirst());
        return cursor;
    }

    @Test
    public void fixesShowPositionProviderSpeedAndWhileRecordingStartDistanceAndReimbursement() {
        prefs("reimbursementPerUnit", "0.5");
        start();
        Host.fix(48.1, 11.5);
        assertEquals(LocationFormat.formatCoordinates(48.1, 11.5), text(R.id.current_position_textview));
        assertEquals("Satellite / 10 m", text(R.id.location_provider_textview));
        assertEquals(LocationFormat.formatDecimal(36f) + " km/h", text(R.id.speed_textview));
        // Before recording starts there is no starting position, only the dash placeholder.
        assertEquals("-", text(R.id.starting_position_textview));

        click();
        // Builds the expected distance the way the app is checked against it. Each 0.1° step north
        // at longitude 11.5 adds the distanceBetween result, about 11.1 km, so the second fix
        // shows about 22.2 km in total.
        float[] meters = new float[1];
        float driven = 0;
        for (double latitude : new double[] {48.2, 48.3}) {
            Location.distanceBetween(latitude - 0.1, 11.5, latitude, 11.5, meters);
            driven += meters[0];
            Host.fix(latitude, 11.5);
            assertEquals(LocationFormat.formatCoordinates(latitude, 11.5), text(R.id.current_position_textview));
            assertEquals(LocationFormat.formatDistanceAutoUnit(driven, 1000), text(R.id.distance_textview));
            assertEquals(LocationFormat.formatReimbursement(Host.app(), driven), text(R.id.reimbursement_textview));
        }
        // The starting position stays at the fix taken before the click, not the first fix
        // received while recording.
        assertEquals(LocationFormat.formatCoordinates(48.1, 11.5), text(R.id.starting_position_textview));
        // The start address arrives later than the coordinates, so the test waits until the view
        // holds it.
        Host.waitFor(() -> "Street 48.1".equals(text(R.id.starting_address_textview)));
    }

    @Test
    public void toggleRecordsATripAndStoresItWithTheNoteDialog() {
        prefs("confirmOdometer", true);
        start();
        // Clicking before any fix is refused with a toast, and the toggle springs back to
        // unchecked.
        toggle.performClick();
        Host.idle();
        assertEquals(activity.getString(R.string.still_searching_location), ShadowToast.getTextOfLatestToast());
        assertFalse(toggle.isChecked());

        Host.fix(48.1, 11.5);
        click();
        assertTrue(service.isLogging());
        // Stopping without moving from the start fix saves nothing and only shows a toast.
        click();
        assertEquals(activity.getString(R.string.nothing_to_save), ShadowToast.getTextOfLatestToast());

        // Written between trips, and the next Note dialog preselects this category.
        prefs("defaultTripCategory", "PRIVATE");
        click();
        Host.fix(48.2, 11.5);
        click();
        AlertDialog dialog = noteDialogOnceLookedUp();
        EditText note = dialog.findViewById(R.id.note_edittext);
        assertEquals("Street 48.1 → Street 48.2", note.getText().toString());
        // There is no odometer field because odometerRequest is unset, even though confirmOdometer
        // is on.
        assertNull(dialog.findViewById(R.id.odometer_edittext));
        assertTrue(((RadioButton) dialog.findViewById(R.id.private_radio)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.business_radio)).performClick();
        note.setText("Customer visit");

        // leaving briefly, then turning the screen, keeps the purpose, the note and the trip
        controller.pause().resume();
        Host.idle();
        assertTrue(((RadioButton) dialog.findViewById(R.id.business_radio)).isChecked());
        // recreate replaces the activity, so the dialog is rebuilt. The next assertion checks it
        // is a different instance that still shows the typed note and the Business choice.
        controller.recreate();
        Host.idle();
        activity = controller.get();
        // The assignment inside the call replaces dialog with the latest dialog after the
        // comparison has read the old value.
        assertNotEquals(dialog, dialog = ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(dialog.isShowing());
        assertEquals("Customer visit", ((EditText) dialog.findViewById(R.id.note_edittext)).getText().toString());
        assertTrue(((RadioButton) dialog.findViewById(R.id.business_radio)).isChecked());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        assertEquals(activity.getString(R.string.trip_saved), ShadowToast.getTextOfLatestToast());
        // After saving, the distance view returns to the dash placeholder.
        assertEquals("-", text(R.id.distance_textview));
        Cursor trip = trips();
        assertEquals("Customer visit", trip.getString(trip.getColumnIndex("note")));
        assertEquals("BUSINESS", trip.getString(trip.getColumnIndex("category")));
        assertEquals("Street 48.1", trip.getString(trip.getColumnIndex("start_address")));
        assertEquals("Street 48.2", trip.getString(trip.getColumnIndex("destination_address")));
        long started = trip.getLong(trip.getColumnIndex("start_date"));
        assertTrue(started > 0 && started <= trip.getLong(trip.getColumnIndex("end_date")));
        // Distance is in meters. One 0.1° step of latitude is about 11.1 km, so the trip must
        // exceed 11000.
        assertTrue(trip.getDouble(trip.getColumnIndex("distance")) > 11000);
        trip.close();
    }

    @Test
    public void odometerIsAskedPrepopulatedConfirmedAndKept() {
        prefs("odometerRequest", true);
        prefs("prepopulateOdometer", true);
        prefs("confirmOdometer", true);
        // The stored reading is 1000 times what the dialog shows. 12000000 is prefilled as
        // "12000.0".
        AppPreferences.getInstance(Host.app()).setLatestOdometer(12000000);
        start();
        Host.fix(48.1, 11.5);
        click();
        AlertDialog odometer = ShadowAlertDialog.getLatestAlertDialog();
        EditText reading = odometer.findViewById(R.id.odometer_edittext);
        assertEquals("12000.0", reading.getText().toString());
        // Text that is not a number disables the positive button, and a valid number enables it
        // again.
        reading.setText("many");
        assertFalse(odometer.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        reading.setText("12000");
        assertTrue(odometer.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        odometer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        Host.fix(48.2, 11.5);
        click();
        AlertDialog note = noteDialogOnceLookedUp();
        EditText end = note.findViewById(R.id.odometer_edittext);
        // Prefilled as the start reading plus the GPS distance, about 12000 + 11.1, so above
        // 12011.
        assertTrue(Double.parseDouble(end.getText().toString()) > 12011);
        // A typed end reading overrides the GPS distance: (12010 − 12000) × 1000 is stored as
        // 10000.
        end.setText("12010");
        note.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();

        Cursor trip = trips();
        assertEquals(12000000, trip.getDouble(trip.getColumnIndex("odometer_start")), 0.001);
        assertEquals(10000, trip.getDouble(trip.getColumnIndex("distance")), 0.001);
        trip.close();
        // The confirmed end reading becomes the latest odometer value, 12010000, and the next
        // recording start prefills it as "12010.0".
        assertEquals(12010000, AppPreferences.getInstance(Host.app()).getLatestOdometer(), 0.001);
        click();
        EditText next = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.odometer_edittext);
        assertEquals("12010.0", next.getText().toString());
    }

    @Test
    public void recordingShowsTheNotificationAndRemindsUntilTheTripStops() {
        // With this reminder setting the vibration comes sixty seconds after recording starts, as
        // the idle steps below show.
        prefs("reminderFrequency", "2001");
        start();
        Host.fix(48.1, 11.5);
        click();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Trip is recorded", shadowOf(notification).getContentTitle().toString());
        // No distance has been driven yet, so the text shows the dash placeholder.
        assertEquals("You have driven -", shadowOf(notification).getContentText().toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        Host.fix(48.2, 11.5);
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        String driven = shadowOf(shadowOf(notifications).getNotification(34816)).getContentText().toString();
        // The pattern allows a point or a comma, so the check holds whatever decimal separator the
        // locale uses.
        assertTrue(driven, driven.matches("You have driven 11[.,]\\d+ km"));

        Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
        // 59 seconds is still silent and one more second starts a 100 ms vibration.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(shadowOf(vibrator).isVibrating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(100, shadowOf(vibrator).getMilliseconds());

        click();
        assertTrue(shadowOf(service).isForegroundStopped());
        shadowOf(vibrator).reset();
        // After the trip stops, two minutes pass with no reminder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    /** Checks the latest dialog's message, presses the button and sees the display reset. */
    private void answerResetsTheDisplay(int message, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Host.idle();
        assertEquals("-", text(R.id.distance_textview));
        assertFalse(toggle.isChecked());
    }

    @Test
    public void locationTroubleShowsDialogsAndToastAndResetsTheDisplay() throws Exception {
        prefs("reminderFrequency", "2001");
        start();
        Host.fix(48.1, 11.5);
        click();
        Host.fix(48.2, 11.5);
        assertNotEquals("-", text(R.id.distance_textview));
        // Every receiver for the app's own actions must be registered with this permission, and
        // the permission must have signature protection.
        String permission = "eu.ralnevia.apps.android.mlb.permission.TRACKING";
        for (ShadowApplication.Wrapper receiver : shadowOf(Host.app()).getRegisteredReceivers()) {
            if (receiver.intentFilter.getAction(0).startsWith("eu.ralnevia")) {
                assertEquals(permission, receiver.broadcastPermission);
            }
        }
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                Host.app().getPackageManager().getPermissionInfo(permission, 0).protectionLevel);

        LocationListener listener = shadowOf(Host.locationManager()).getLocationUpdateListeners().get(0);
        // Calls the registered listener directly, as the location manager would, to simulate a
        // lost signal.
        listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.TEMPORARILY_UNAVAILABLE, null);
        Host.idle();
        assertEquals(activity.getString(R.string.signal_lost), ShadowToast.getTextOfLatestToast());

        // An accuracy warning opens a dialog, and its negative button drops the trip and resets
        // the display.
        Host.app().sendBroadcast(new Intent("eu.ralnevia.apps.android.mlb.ACCURACY_WARNING"));
        Host.idle();
        answerResetsTheDisplay(R.string.accuracy_warning, AlertDialog.BUTTON_NEGATIVE);

        // The accuracy warning already reset the screen, so logging is stopped on the service
        // before a new trip starts here.
        service.stopLogging();
        Host.fix(48.2, 11.6);
        click();
        Host.fix(48.3, 11.6);
        // Turning GPS off mid-trip makes the app broadcast UNABLE_TO_LOCATE.
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.idle();
        List<Intent> broadcasts = shadowOf(Host.app()).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals("eu.ralnevia.apps.android.mlb.UNABLE_TO_LOCATE", sent.getAction());
        // No component is set, so the intent reaches any receiver that matches its action.
        assertNull(sent.getComponent());
        answerResetsTheDisplay(R.string.unable_to_locate, AlertDialog.BUTTON_POSITIVE);

        // the dropped trip releases what stopping it would
        assertTrue(shadowOf(service).isForegroundStopped());
        // The dropped trip releases the wake lock, and the reminder stays silent for two minutes.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
