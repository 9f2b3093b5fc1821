/*
 * Main screen that hosts the recording, logbook and settings fragments behind a navigation drawer
 * and keeps a binding to the tracking service while location permission is granted. onStart either
 * binds to the service or asks for the permission. When the request comes back granted,
 * onRequestPermissionsResult binds instead. Scanning starts in onConnected once the binding
 * completes, restarts in onResume and stops in onPause. The bound flag and trackingConnection are
 * shared by these callbacks, so that onDestroy only unbinds a connection that was actually bound.
 * Leaving the app takes two back presses within three seconds.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.Toast;

import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.service.TrackingService;

public final class MainActivity extends AppCompatActivity implements TrackingServiceConnection.ServiceConnectionListener
{
	/**
	 * The null checks on getService() elsewhere treat the service as possibly absent, because the
	 * binding completes asynchronously, and this activity is notified through onConnected.
	 */
	private final TrackingServiceConnection trackingConnection = new TrackingServiceConnection(this);

	private final Handler handler = new Handler();
	/**
	 * Set by the first back press and cleared by resetBackPressTask three seconds later; while it
	 * is true, the next back press finishes the activity.
	 */
	private boolean backPressedOnce;
	/** Whether the tracking service was bound, connected yet or not. */
	private boolean bound;

	private final Runnable resetBackPressTask = new Runnable()
	{
		@Override
		public void run()
		{
			backPressedOnce = false;
		}
	};

	@Override
	public void onBackPressed()
	{
		// A second back press within three seconds is needed to leave the app.
		if (!backPressedOnce)
		{
			backPressedOnce = true;
			handler.postDelayed(resetBackPressTask, 3000L);

			Toast.makeText(this, R.string.confirm_exit, Toast.LENGTH_SHORT).show();

			return;
		}

		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LocationFormat.logInfo("Created application activity.");

		setContentView(R.layout.main_activity);

		DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The toggle ties the drawer to the toolbar's menu icon, and syncState makes the icon
		// match the drawer's current open or closed state.
		ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.open_menu, R.string.close_menu);
		drawerLayout.addDrawerListener(toggle);
		toggle.syncState();

		NavigationView navigationView = (NavigationView) findViewById(R.id.navigation_view);
		navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener()
		{
			@Override
			public boolean onNavigationItemSelected(MenuItem menuItem)
			{
				// Every branch returns true, so the tapped item stays marked as selected even for
				// about and support mail, which leave the content fragment unchanged.
				menuItem.setChecked(true);

				drawerLayout.closeDrawers();

				FragmentTransaction tx;

				switch(menuItem.getItemId())
				{
					case R.id.item_about:
						InfoDialog dlg = InfoDialog.newInstance(R.string.about, R.string.application_description);
						dlg.show(getSupportFragmentManager(), null);
						break;

					case R.id.item_logbook:
						tx = getSupportFragmentManager().beginTransaction();
						// The fragment is not added to the back stack, so back press goes to the
						// exit confirmation instead of the previous screen.
						tx.replace(R.id.container, Fragment.instantiate(MainActivity.this, LogbookFragment.class.getName()));
						tx.commit();

						setTitle(R.string.logbook);
						break;

					case R.id.item_recording:
						tx = getSupportFragmentManager().beginTransaction();
						tx.replace(R.id.container, Fragment.instantiate(MainActivity.this, RecordingFragment.class.getName()));
						tx.commit();

						setTitle(R.string.recording);
						break;

					case R.id.item_settings:
						tx = getSupportFragmentManager().beginTransaction();
						tx.replace(R.id.container, Fragment.instantiate(MainActivity.this, SettingsFragment.class.getName()));
						tx.commit();

						setTitle(R.string.settings);
						break;

					case R.id.item_send_support_mail:
						// ACTION_SENDTO with a mailto URI limits the chooser to apps that handle
						// email.
						Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@logbook.example", null));
						sendMail.putExtra(Intent.EXTRA_SUBJECT, "Support request for Mileage Logbook");
						startActivity(Intent.createChooser(sendMail, null));
						break;

					default:
						break;
				}

				return true;
			}
		});

		Intent intent = new Intent("eu.ralnevia.apps.android.mlb.license.action.PERFORM_LICENSE_CHECK");
		intent.setPackage("eu.ralnevia.apps.android.mlb.license");

		// The license check service exists only when the license package is installed.
		if (null != startService(intent))
		{
			AppPreferences.getInstance(this).markWasLicensed();
		}

		// setCheckedItem only highlights the item, while performIdentifierAction runs the listener
		// above so the recording fragment is actually loaded.
		navigationView.setCheckedItem(R.id.item_recording);
		navigationView.getMenu().performIdentifierAction(R.id.item_recording, 0);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		LocationFormat.logInfo("Application activity destroyed.");

		// Unbinding goes through the application context because the binding was made with it, and
		// it is skipped when bindService was never called.
		if (bound)
		{
			getApplicationContext().unbindService(trackingConnection);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		LocationFormat.logInfo("Application activity paused.");

		// Scanning runs only while the activity is in the foreground, and the null check skips the
		// call until the service is connected.
		if (null != trackingConnection.getService())
		{
			trackingConnection.getService().stopScanning();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// 119 is the code requestLocationPermission uses, and other codes go to the superclass so
		// they can reach fragments.
		if (119 != requestCode)
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		else
		{
			// Empty results mean the request was interrupted.
			if (permissions.length == 0 || grantResults.length == 0)
			{
				return;
			}

			// Only the first entry is examined because the request asks for a single permission.
			String permission = permissions[0];
			int result = grantResults[0];

			if (PackageManager.PERMISSION_DENIED == result)
			{
				if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
				{
					Toast.makeText(this, R.string.location_permission_missing, Toast.LENGTH_SHORT).show();

					// Without location permission the activity closes.
					finish();
				}
				else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission))
				{
					// A storage denial only shows a message, and the activity stays open.
					Toast.makeText(this, R.string.storage_permission_missing, Toast.LENGTH_SHORT).show();
				}
			}

			if (PackageManager.PERMISSION_GRANTED == result && Manifest.permission.ACCESS_FINE_LOCATION.equals(permission))
			{
				Intent intent = new Intent(this, TrackingService.class);

				// Starting as well as binding keeps the service running after this activity
				// unbinds.
				getApplicationContext().startService(intent);
				getApplicationContext().bindService(intent, trackingConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
				bound = true;

				// Binding is asynchronous, so the service is usually still null here, and scanning
				// then starts in onConnected.
				if (null != trackingConnection.getService())
				{
					trackingConnection.getService().startScanning();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		LocationFormat.logInfo("Application activity resumed.");

		if (null != trackingConnection.getService())
		{
			trackingConnection.getService().startScanning();
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();

		// When the permission is missing, binding waits until onRequestPermissionsResult reports a
		// grant.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED)
		{
			requestLocationPermission();
		}
		else
		{
			Intent intent = new Intent(this, TrackingService.class);

			getApplicationContext().startService(intent);
			getApplicationContext().bindService(intent, trackingConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
			bound = true;
		}
	}

	private void requestLocationPermission()
	{
		ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 119);
	}

	@Override
	public void onConnected(TrackingService service)
	{
		service.startScanning();
	}
}
