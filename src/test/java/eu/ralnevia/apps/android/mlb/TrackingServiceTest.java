/*
 * Checks TrackingService directly, without any activity. Fixes are handed to the location listener
 * it registered, and the state it broadcasts is read back. setUp enables GPS, binds the service
 * and starts scanning, so there is exactly one listener to deliver to. Tests cover the choice of
 * best fix, the running average of accuracy while logging, and when location updates and reminders
 * begin and end.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.ralnevia.apps.android.mlb.a.TripSummary;
import eu.ralnevia.apps.android.mlb.service.TrackingService;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {

    private TrackingService service;
    private LocationListener listener;

    @Before
    public void scan() {
        Host.enableGps();
        service = Host.bindableTrackingService();
        service.startScanning();
        // Scanning registered a single listener, and deliver() uses it for every fix.
        listener = shadowOf(Host.locationManager()).getLocationUpdateListeners().get(0);
    }

    /** Hands the service a fix the way the location manager does; returns the latitude it reports. */
    private double deliver(String provider, double latitude, long seconds, float accuracy) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(11.5);
        // Times are offsets in seconds from a fixed base, so negative values make a fix older than
        // the first one.
        location.setTime(1700000000000L + seconds * 1000L);
        location.setAccuracy(accuracy);
        listener.onLocationChanged(location);
        List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
        // Each fix makes the service broadcast a TripSummary under "STATS". Its latitude shows
        // which fix the service now holds as best.
        TripSummary stats = (TripSummary) sent.get(sent.size() - 1).getSerializableExtra("STATS");
        return stats.getLatitude();
    }

    @Test
    public void aFixReplacesTheBestOnlyWhenItIsBetter() {
        String gps = LocationManager.GPS_PROVIDER;

        // Each later fix is compared with the one last accepted. For example, the 140 m fix at +10
        // s meets the 40 m fix from −30 s: it is 100 m worse but 40 s newer, so it wins.
        assertEquals(1.0, deliver(gps, 1.0, 0, 50), 0);
        // older by more than a minute: kept out however accurate
        assertEquals(1.0, deliver(gps, 2.0, -61, 1), 0);
        // a little older but more accurate
        assertEquals(3.0, deliver(gps, 3.0, -30, 40), 0);
        // newer and less accurate, within 200 m, from the same provider
        assertEquals(4.0, deliver(gps, 4.0, 10, 140), 0);
        // ... but not from another provider
        assertEquals(4.0, deliver(LocationManager.NETWORK_PROVIDER, 5.0, 20, 150), 0);
        // newer but more than 200 m less accurate
        assertEquals(4.0, deliver(gps, 6.0, 30, 341), 0);
        // newer by more than a minute wins whatever its accuracy
        assertEquals(7.0, deliver(gps, 7.0, 71, 900), 0);
    }

    @Test
    public void theTripAccuracyAveragesEachReadingWithThePrevious() {
        // This fix comes before logging starts but seeds the average. With 20 the average becomes
        // (10 + 20) / 2 = 15, and with 30 it becomes (15 + 30) / 2 = 22.5.
        deliver(LocationManager.GPS_PROVIDER, 1.0, 0, 10);
        service.startLoggingNow();
        deliver(LocationManager.GPS_PROVIDER, 1.1, 1, 20);
        deliver(LocationManager.GPS_PROVIDER, 1.2, 2, 30);
        assertEquals(22.5, service.stopLogging().getAverageAccuracy(), 0.001);
    }

    @Test
    public void updatesStartOnceAProviderIsOnAndEndWithTheService() {
        service.stopScanning();
        shadowOf(Host.locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        service.startScanning();
        Host.enableGps();
        // Scanning once while GPS is off and again after it is on leaves one listener, so the call
        // made while GPS was off registered nothing.
        service.startScanning();
        assertEquals(1, shadowOf(Host.locationManager()).getLocationUpdateListeners().size());

        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("reminderFrequency", "2001").commit();
        deliver(LocationManager.GPS_PROVIDER, 1.0, 0, 10);
        service.startLoggingNow();
        // Destroying the service removes its location listener and cancels the pending reminder,
        // even though logging was active.
        service.onDestroy();
        assertEquals(0, shadowOf(Host.locationManager()).getLocationUpdateListeners().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertFalse(shadowOf((Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
    }
}
