package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.support.design.widget.NavigationView;
import android.text.Html;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import eu.ralnevia.apps.android.mlb.service.TrackingService;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.RecordingFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchShowsRecordingAndAboutThenScansOnceLocationIsGranted() {
        TrackingService service = Host.bindableTrackingService();
        Host.enableGps();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.getSupportActionBar());
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        assertTrue(navigation.getMenu().findItem(R.id.item_recording).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecordingFragment);
        assertEquals("Recording", activity.getTitle().toString());
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(activity.getString(R.string.application_description)).toString(),
                shadowOf(about).getMessage().toString());

        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(119, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);

        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(119, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.idle();

        assertTrue(shadowOf(Host.app()).getAllStartedServices().stream().anyMatch(intent ->
                new ComponentName(Host.app(), TrackingService.class).equals(intent.getComponent())));
        assertEquals(1, shadowOf(Host.locationManager()).getLocationRequests(
                android.location.LocationManager.GPS_PROVIDER).size());
    }
}
