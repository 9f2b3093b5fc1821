package eu.ralnevia.apps.android.mlb.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.TripContentProvider;
import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.ui.TrackingServiceConnection;

public class TrackingInvocationService extends Service implements TrackingServiceConnection.ServiceConnectionListener
{
	private final TrackingServiceConnection connection = new TrackingServiceConnection(this);
	/**
	 * The number of failed logging attempts, incremented once per check.
	 */
	private int tickCount;
	private final Handler handler = new Handler();
	private final Runnable checkTask = new Runnable()
	{
		@Override
		public void run()
		{
			// Set before the first post, which only happens from onConnected.
			final TrackingService service = connection.getService();
			
			// Keep trying to start logging; once it has started, stop checking.
			if(service.startLoggingNow()) return;
			
			// About 60 attempts one second apart, so roughly a minute without a fix, gives up
			// scanning and stops this service, whose onDestroy releases the binding.
			if(++tickCount == 60)
			{
				service.stopScanning();
				stopSelf();
				return;
			}
			
			handler.postDelayed(checkTask, 1000);
		}
	};
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		// Not bindable; it is only ever started.
		return null;
	}
	
	@Override
	public void onConnected(final TrackingService service)
	{
		// Scanning must run first so a fix arrives and startLoggingNow can succeed on a later
		// tick.
		service.startScanning();
		handler.postDelayed(checkTask, 1000);
	}
	
	@Override
	public void onDestroy()
	{
		handler.removeCallbacks(checkTask);
		final TrackingService service = connection.getService();
		
		// stopScanning returns early while logging, so stopLogging has to come before it.
		if(service != null && service.isLogging())
		{
			// If we're logging, automatically stop.
			final Trip trip = service.stopLogging();
			trip.setNote(getString(R.string.automatically_recorded));
			trip.setCategory(AppPreferences.getInstance(this).getDefaultTripCategory().toString());
			getContentResolver().insert(TripContentProvider.CONTENT_URI, trip.toContentValues());
		}
		
		if(service != null)
			service.stopScanning();
		unbindService(connection);
	}
	
	@Override
	@TargetApi(14)
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		final Intent bindIntent = new Intent(this, TrackingService.class);
		// Starting before binding keeps TrackingService alive after this service unbinds.
		startService(bindIntent);
		bindService(bindIntent, connection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		return Service.START_STICKY;
	}
}
