package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.service.TrackingService;

/** The host's part in the tests: the device's services, the looper and background work. */
final class Host {

    /** Fix times grow by a second, so each fix counts as newer than the one before. */
    private static long fixTime = System.currentTimeMillis();

    private Host() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Creates the real TrackingService and lets bindService hand out its binder. */
    static TrackingService bindableTrackingService() {
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), TrackingService.class), service.onBind(null));
        return service;
    }

    static LocationManager locationManager() {
        return (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
    }

    static void enableGps() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Delivers a GPS fix to the listeners of the location manager. */
    static void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10f);
        location.setSpeed(10f);
        location.setTime(fixTime += 1000L);
        location.setElapsedRealtimeNanos(fixTime * 1000000L);
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Alternates idling the main looper with short sleeps until the condition holds. */
    static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 750; i++) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        fail("condition not met in time");
    }

    /** Stores a trip from (48.1, 11.5) to (48.2, 11.6) through the app's content provider. */
    static Uri storeTrip(String note, double meters, long endMillis, String category) {
        Trip trip = Trip.create(48.1, 11.5, 10f, null);
        trip.setDestinationLatitude(48.2);
        trip.setDestinationLongitude(11.6);
        trip.setNote(note);
        trip.setDistance(meters);
        trip.setStartDate(new Date(endMillis - 600000L));
        trip.setEndDate(new Date(endMillis));
        trip.setCategory(category);
        return app().getContentResolver().insert(TripContentProvider.CONTENT_URI, trip.toContentValues());
    }

    /**
     * The geocoder of the device: the app makes a new Geocoder for each lookup, so this shadow
     * answers every instance with the street "Street &lt;latitude&gt;".
     */
    @Implements(Geocoder.class)
    public static class Geocoding {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setAddressLine(0, "Street " + latitude);
            return Collections.singletonList(address);
        }
    }
}
