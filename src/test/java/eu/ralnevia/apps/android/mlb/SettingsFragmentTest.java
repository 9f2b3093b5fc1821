package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.support.design.widget.NavigationView;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void everySettingCanBeSetAndRestartSettingsAskToRecreate() {
        BluetoothDevice car = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:AA:BB");
        shadowOf(car).setName("Car");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(car));
        Host.bindableTrackingService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        ((NavigationView) activity.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.item_settings, 0);
        Host.idle();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container);

        for (String key : new String[] {"unit", "reimbursementPerUnit", "reimbursementForPrivateTrip", "reminderFrequency",
                "odometerRequest", "prepopulateOdometer", "confirmOdometer", "suggestNotesByAddress",
                "defaultTripCategory", "useGpsOnly", "increasedPrecision", "bluetoothDevice"}) {
            assertNotNull(key, settings.findPreference(key));
        }
        assertArrayEquals(new CharSequence[] {"1000", "1001"}, ((ListPreference) settings.findPreference("unit")).getEntryValues());
        ListPreference bluetooth = (ListPreference) settings.findPreference("bluetoothDevice");
        assertArrayEquals(new CharSequence[] {"Ignore", "Car"}, bluetooth.getEntries());
        assertArrayEquals(new CharSequence[] {"", "00:11:22:33:AA:BB"}, bluetooth.getEntryValues());

        Preference reimbursement = settings.findPreference("reimbursementPerUnit");
        assertFalse(reimbursement.callChangeListener("a lot"));
        assertEquals(activity.getString(R.string.non_zero_positive_warning), ShadowToast.getTextOfLatestToast());
        assertTrue(reimbursement.callChangeListener("0.30"));

        assertTrue(settings.findPreference("useGpsOnly").callChangeListener(true));
        Host.idle();
        AlertDialog restart = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.application_reset_message), shadowOf(restart).getMessage().toString());
        restart.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(activity.isDestroyed());
    }
}
