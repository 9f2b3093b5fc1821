/*
 * Drives MainActivity through Robolectric to check what the user meets: what launch shows, how
 * drawer navigation and the back button behave, and how permission answers are handled. Each test
 * builds its own activity with start(). Results are read from Robolectric shadows: the latest
 * dialog, the latest toast, the next started activity and the location requests. After each action
 * that posts work, the tests call Host.idle before they assert anything.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.text.Html;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import eu.ralnevia.apps.android.mlb.service.TrackingService;
import eu.ralnevia.apps.android.mlb.ui.LogbookFragment;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;
import eu.ralnevia.apps.android.mlb.ui.RecordingFragment;
import eu.ralnevia.apps.android.mlb.ui.SettingsFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Binds the tracking service before the activity is built, then runs the activity through its
     * create, start and resume steps with setup().
     */
    private static MainActivity start() {
        Host.bindableTrackingService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * Replays the system's permission callback with request code 119, the code asserted in the
     * launch test. It returns how many GPS location requests the location manager holds, so a
     * caller can tell whether granting started tracking.
     */
    private static int answer(MainActivity activity, String permission, int result) {
        activity.onRequestPermissionsResult(119, new String[] {permission}, new int[] {result});
        Host.idle();
        return shadowOf(Host.locationManager()).getLocationRequests(android.location.LocationManager.GPS_PROVIDER).size();
    }

    @Test
    public void launchShowsTheDrawerRecordingAndAboutAndAsksForLocation() {
        MainActivity activity = start();

        assertNotNull(activity.findViewById(R.id.drawer_layout));
        assertNotNull(activity.getSupportActionBar());
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        assertTrue(navigation.getMenu().findItem(R.id.item_recording).isChecked());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.container) instanceof RecordingFragment);
        assertEquals("Recording", activity.getTitle().toString());
        // Launch opens the About dialog on its own, so this is the latest dialog without any tap.
        // Its message is compared with the description as rendered from HTML, markup stripped.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Html.fromHtml(activity.getString(R.string.application_description)).toString(),
                shadowOf(about).getMessage().toString());

        // Launch also asks for fine location with code 119. answer() reuses that code so the
        // activity treats its replies as this request.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(119, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
    }

    @Test
    public void drawerItemsReplaceTheScreenShowAboutAndOpenTheSupportMail() {
        MainActivity activity = start();
        NavigationView navigation = activity.findViewById(R.id.navigation_view);
        // The three arrays are parallel, index by index, and Recording comes last so the screen
        // ends where launch left it.
        int[] items = {R.id.item_logbook, R.id.item_settings, R.id.item_recording};
        Class<?>[] screens = {LogbookFragment.class, SettingsFragment.class, RecordingFragment.class};
        String[] titles = {"Logbook", "Settings", "Recording"};
        for (int i = 0; i < items.length; i++) {
            navigation.getMenu().performIdentifierAction(items[i], 0);
            Host.idle();
            Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.container);
            assertEquals(screens[i], shown.getClass());
            assertEquals(titles[i], activity.getTitle().toString());
        }

        // Clears the dialog record so the About dialog asserted next is the one the menu item
        // opened, not the one from launch.
        ShadowAlertDialog.reset();
        navigation.getMenu().performIdentifierAction(R.id.item_about, 0);
        Host.idle();
        assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        navigation.getMenu().performIdentifierAction(R.id.item_send_support_mail, 0);
        // The support item starts a chooser, and the real mail intent is wrapped inside it as
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Support request for Mileage Logbook", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinThreeSeconds() {
        MainActivity activity = start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A full three seconds after the first press, the next press again only shows the toast.
        // So an exit needs the second press less than three seconds after the first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Clears the toast so the assertion below checks a toast from this press, not the earlier
        // one.
        ShadowToast.reset();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.confirm_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Right after the previous press, inside the window, so the activity finishes.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswersStartTheTrackingOrAreToldAndLocationDenialFinishes() {
        Host.enableGps();
        MainActivity activity = start();
        // The shadow must actually hold the permission. Otherwise a granted answer alone would not
        // let the activity request GPS updates.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(1, answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_GRANTED));
        assertTrue(shadowOf(Host.app()).getAllStartedServices().stream().anyMatch(intent ->
                new ComponentName(Host.app(), TrackingService.class).equals(intent.getComponent())));

        // A storage denial only tells the user with a toast and keeps the activity running.
        answer(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.storage_permission_missing), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // A fine-location denial shows its own toast and finishes the activity.
        answer(activity, Manifest.permission.ACCESS_FINE_LOCATION, PackageManager.PERMISSION_DENIED);
        assertEquals(activity.getString(R.string.location_permission_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
