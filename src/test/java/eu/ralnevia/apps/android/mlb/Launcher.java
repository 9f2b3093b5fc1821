/*
 * Boots the app for a look at it rather than a check: nothing is asserted, and the Recording
 * screen's title, position and provider text are printed after one fix. Permission, binding and
 * the GPS provider are set up before MainActivity, since the activity is set up once and the fix
 * is only simulated afterwards.
 */
package eu.ralnevia.apps.android.mlb;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralnevia.apps.android.mlb.service.TrackingService;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;

/**
 * Starts the app under Robolectric, the host standing in for the device: grants the location
 * permission, lets TrackingService be bound, starts MainActivity, delivers one GPS fix and prints
 * the Recording screen. Run with: mvn -q test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before setup so MainActivity finds the permission already held.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingService service = Robolectric.buildService(TrackingService.class).create().get();
        // Makes the app's bindService hand out this service's binder, as Robolectric binds nothing
        // by itself.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, TrackingService.class), service.onBind(null));
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // setup drives the activity through create, start and resume; idling then runs the work
        // those steps posted.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2945);
        fix.setAccuracy(12f);
        fix.setTime(System.currentTimeMillis());
        // Goes to the location listeners registered during setup; the idle after it lets the
        // screen update before it is read.
        shadowOf(locationManager).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Title:               " + activity.getTitle());
        System.out.println("Current position:    " + text(activity, R.id.current_position_textview));
        System.out.println("Provider / accuracy: " + text(activity, R.id.location_provider_textview));
    }

    /**
     * Reads the displayed text of the view with the given id.
     */
    private static CharSequence text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }
}
