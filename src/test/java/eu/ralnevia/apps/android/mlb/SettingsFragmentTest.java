/*
 * Sets every preference through the settings screen, as a user would. The test opens Settings from
 * the drawer, answers each preference's dialog, and then reads the stored values back through
 * AppPreferences. tap, pick, type and answerRestart share the settings field, which must be
 * assigned before any of them is called. A faked bonded Bluetooth device fills the device list,
 * and the two restart prompts are answered once with each button.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.ListPreference;
import android.widget.EditText;
import android.widget.ListView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import eu.ralnevia.apps.android.mlb.a.TripPurpose;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    private SettingsFragment settings;

    /** Taps the preference and returns the dialog it opens, if any. */
    private android.support.v7.app.AlertDialog tap(String key) {
        settings.findPreference(key).performClick();
        Host.idle();
        // Preferences that open no support-library AlertDialog, such as the toggles tapped below,
        // return null.
        return ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                ? (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    private void pick(String key, int index) {
        ListView list = tap(key).getListView();
        // Builds the row view from the list's adapter and clicks it at the same index, the way a
        // tap on that row would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        Host.idle();
    }

    private void type(String text) {
        android.support.v7.app.AlertDialog dialog = tap("reimbursementPerUnit");
        ((EditText) dialog.findViewById(android.R.id.edit)).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    /**
     * The restart prompt is a framework AlertDialog, not a support one, so it is read from
     * ShadowAlertDialog.
     */
    private void answerRestart(String key, int button) {
        tap(key);
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(settings.getString(R.string.application_reset_message), shadowOf(restart).getMessage().toString());
        restart.getButton(button).performClick();
        Host.idle();
    }

    @Test
    public void everySettingTheAppReadsCanBeSet() {
        // Registers one bonded device named Car, so the list offers "Ignore" followed by "Car",
        // and choosing Car stores its hardware address.
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(car).setName("Car");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        Host.bindableTrackingService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        Host.idle();
        settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);
        ListPreference bluetooth = (ListPreference) settings.findPreference("bluetoothDevice");
        assertArrayEquals(new CharSequence[] {"Ignore", "Car"}, bluetooth.getEntries());

        // List indices map to stored values. Unit index 1 is stored as 1001, reminder index 2 as
        // 2002, category index 1 as PRIVATE, and Bluetooth index 1 as the device address.
        pick("unit", 1);
        pick("reminderFrequency", 2);
        pick("defaultTripCategory", 1);
        pick("bluetoothDevice", 1);
        type("0.30");
        // Text that is not a number is refused with a toast, and the earlier value 0.3 stays.
        type("a lot");
        assertEquals(activity.getString(R.string.non_zero_positive_warning), ShadowToast.getTextOfLatestToast());
        // Each tap flips a checkbox once. suggestNotesByAddress ends false and the other four end
        // true, so it starts on and they start off.
        for (String key : new String[] {"reimbursementForPrivateTrip", "odometerRequest", "prepopulateOdometer",
                "confirmOdometer", "suggestNotesByAddress"}) {
            tap(key);
        }
        // Declining the restart still stores useGpsOnly as true but leaves the activity running.
        answerRestart("useGpsOnly", AlertDialog.BUTTON_NEGATIVE);
        assertFalse(activity.isDestroyed());

        AppPreferences preferences = AppPreferences.getInstance(Host.app());
        assertEquals(1001, preferences.getUnit());
        assertEquals(2002, preferences.getReminderFrequency());
        assertEquals(TripPurpose.PRIVATE, preferences.getDefaultTripCategory());
        assertEquals("00:11:22:33:AA:BB", preferences.getBluetoothDevice());
        assertEquals(0.3f, preferences.getReimbursementPerUnit(), 0);
        assertTrue(preferences.isReimbursementForPrivateTrip());
        assertTrue(preferences.isOdometerRequest());
        assertTrue(preferences.isPrepopulateOdometer());
        assertTrue(preferences.isConfirmOdometer());
        assertFalse(preferences.isSuggestNotesByAddress());
        assertTrue(preferences.useGpsOnly());

        // Accepting the restart stores the value and destroys the activity.
        answerRestart("increasedPrecision", AlertDialog.BUTTON_POSITIVE);
        assertTrue(preferences.isIncreasedPrecision());
        assertTrue(activity.isDestroyed());
    }
}
