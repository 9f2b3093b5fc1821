/*
 * Exercises the app's Bluetooth broadcast handling end to end under Robolectric. A connect or
 * disconnect broadcast is sent for a device address, the TrackingInvocationService that the
 * receiver asked for is built by hand from its recorded start intent, and GPS fixes and looper
 * time are fed in to see whether the real TrackingService logs and stores a trip. Each test relies
 * on chooseTheCar having stored the chosen address, enabled GPS and made TrackingService bindable.
 * Robolectric only records started and stopped services, so startedInvocation has to follow each
 * connect that should start tracking.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import eu.ralnevia.apps.android.mlb.service.TrackingInvocationService;
import eu.ralnevia.apps.android.mlb.service.TrackingService;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReceiverTest {

    /**
     * The address stored as the chosen device; broadcasts for any other address are expected to
     * start nothing.
     */
    private static final String CAR = "00:11:22:33:AA:BB";

    /**
     * The real service whose binder bindService hands out, so its isLogging state can be read
     * directly.
     */
    private TrackingService tracking;

    @Before
    public void chooseTheCar() {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("bluetoothDevice", CAR).commit();
        Host.enableGps();
        tracking = Host.bindableTrackingService();
    }

    /**
     * Builds a device for the address through the default adapter, broadcasts the action with it
     * as EXTRA_DEVICE, and idles the main looper so registered receivers run before the test
     * checks what they started.
     */
    private static void send(String action, String address) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        Host.app().sendBroadcast(new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        Host.idle();
    }

    /** Starts the service the way the system does when the receiver asks for it. */
    private static ServiceController<TrackingInvocationService> startedInvocation() {
        // getNextStartedService takes the intent off Robolectric's queue, so a later call sees the
        // next start or null.
        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(TrackingInvocationService.class.getName(), started.getComponent().getClassName());
        // Creating the service from the recorded intent and calling startCommand with flags 0 and
        // start id 1 reproduces what the system would do on the receiver's request.
        ServiceController<TrackingInvocationService> controller =
                Robolectric.buildService(TrackingInvocationService.class, started).create().startCommand(0, 1);
        Host.idle();
        return controller;
    }

    @Test
    public void connectingTheCarRecordsAndDisconnectingStoresTheTrip() {
        // A connection from a device that is not the chosen one must start no service.
        send(BluetoothDevice.ACTION_ACL_CONNECTED, "66:77:88:99:AA:BB");
        assertNull(shadowOf(Host.app()).getNextStartedService());

        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        ServiceController<TrackingInvocationService> invocation = startedInvocation();
        // Tracking begins with exactly one GPS location request before any fix arrives.
        assertEquals(1, shadowOf(Host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        Host.fix(48.1, 11.5);
        // Advances the main looper clock by a second, so work posted with a delay after the first
        // fix runs before logging is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(tracking.isLogging());
        // This fix lies 0.1 degree of latitude further north, roughly 11.1 km, which is why the
        // stored distance must exceed 11000 metres.
        Host.fix(48.2, 11.5);

        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        assertEquals(TrackingInvocationService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // The stop is only recorded; destroying the controller runs the service's end, which must
        // finish the trip.
        invocation.destroy();
        assertFalse(tracking.isLogging());
        Cursor trip = Host.app().getContentResolver().query(TripContentProvider.CONTENT_URI, null, null, null, null);
        assertTrue(trip.moveToFirst());
        // The stored trip carries the note and BUSINESS category that automatic recordings get.
        assertEquals("automatically recorded", trip.getString(trip.getColumnIndex("note")));
        assertEquals("BUSINESS", trip.getString(trip.getColumnIndex("category")));
        assertTrue(trip.getDouble(trip.getColumnIndex("distance")) > 11000);
        trip.close();
    }

    @Test
    public void withoutAFixItGivesUpAfterAMinute() {
        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        ServiceController<TrackingInvocationService> invocation = startedInvocation();
        // After 59 seconds without a fix the request is still there; one more second reaches the
        // 60 second limit at which it is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(1, shadowOf(Host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, shadowOf(Host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        assertFalse(tracking.isLogging());

        // the give-up stops the service, whose end unbinds it once
        assertTrue(shadowOf(invocation.get()).isStoppedBySelf());
        invocation.destroy();
        assertEquals(1, shadowOf(Host.app()).getUnboundServiceConnections().size());
    }

    @Test
    public void disconnectingBeforeTheFirstFixEndsTheTries() {
        // With this setting Robolectric leaves onServiceDisconnected uncalled on unbind, so ending
        // the tries cannot lean on that callback.
        shadowOf(Host.app()).setUnbindServiceCallsOnServiceDisconnected(false);
        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        ServiceController<TrackingInvocationService> invocation = startedInvocation();
        send(BluetoothDevice.ACTION_ACL_DISCONNECTED, CAR);
        invocation.destroy();
        // Disconnecting before any fix must remove the location request.
        assertEquals(0, shadowOf(Host.locationManager()).getLocationRequests(LocationManager.GPS_PROVIDER).size());
        // A fix arriving after the request is gone, plus two seconds of looper time, must not
        // start logging.
        Host.fix(48.1, 11.5);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(tracking.isLogging());
    }

    @Test
    public void withNoDeviceChosenNothingStarts() {
        // An empty stored address means no device is chosen, so even a connection from the former
        // car starts nothing.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("bluetoothDevice", "").commit();
        send(BluetoothDevice.ACTION_ACL_CONNECTED, CAR);
        assertNull(shadowOf(Host.app()).getNextStartedService());
    }
}
