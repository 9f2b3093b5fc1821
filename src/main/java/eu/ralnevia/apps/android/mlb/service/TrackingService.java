/*
 * Runs a bound location tracker that requests fixes from GPS and, unless GPS-only is set, from the
 * network provider, and sends a TripSummary for each handled fix as a broadcast limited to the
 * app's own package. Clients bind through LocalBinder and call startScanning to begin updates,
 * then startLogging once a fix exists. Logging builds a Trip from that fix, adds the distance
 * between consecutive handled fixes, shows an ongoing notification and holds a partial wake lock.
 * stopLogging returns an end-dated copy of the trip and clears the logging state, and stopScanning
 * removes updates only while not logging.
 */
package eu.ralnevia.apps.android.mlb.service;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.a.TripSummary;
import eu.ralnevia.apps.android.mlb.ui.MainActivity;

import java.util.Date;

public class TrackingService extends Service
{
	private final IBinder binder = new LocalBinder();
	private final Handler handler = new Handler();
	/**
	 * Vibrates briefly and reposts itself, so once started by startLogging it repeats until
	 * stopLogging or onDestroy removes it.
	 */
	private final Runnable reminderTask = new Runnable()
	{
		@Override
		public void run()
		{
			final Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE); 
			if(v != null) v.vibrate(100);
			
			long delay = 0;
			// The delay is read on each run, so a preference change applies to the next repeat.
			// With INTERVAL_FIFTEEN_MINUTES at 900000 ms, case 2001 gives 60000 ms, 2002 gives
			// 300000 ms and 2003 gives 900000 ms, and any other value leaves 0.
			switch(prefs.getReminderFrequency())
			{
				case 2001: delay = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15; break;
				case 2002: delay = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3; break;
				case 2003: delay = AlarmManager.INTERVAL_FIFTEEN_MINUTES; break;
			}
			
			handler.postDelayed(reminderTask, delay);
		}
	};
	
	private AppPreferences prefs;
	private PowerManager.WakeLock wakeLock;
	private LocationManager locationManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	
	/**
	 * scanning stops a second startScanning from registering the listener again; logging decides
	 * whether fixes update the trip and whether stopScanning may remove updates.
	 */
	private boolean scanning;
	private boolean logging;
	
	/**
	 * This is the last fix passed to handleLocation. startLogging uses it as the trip start, and
	 * buildStats measures the next step from it.
	 */
	private Location lastLocation;
	private Trip trip;
	/**
	 * Static, so every instance in the process shares one monitor; it guards the trip in
	 * startLogging, buildStats, stopLogging and provider loss.
	 */
	private static final Object lock = new Object();
	
	/**
	 * startLocationUpdates tries these providers in this order and onProviderDisabled checks them
	 * the same way; the network entry is skipped when the GPS-only preference is on.
	 */
	private static final String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
	
	private final LocationListener locationListener = new LocationListener()
	{
		//best location received so far
		private Location bestLocation;
		
		//check if received location is better than currently best known location
		private boolean isBetterLocation(final Location newLocation, final Location currentBestLocation)
		{
		    if (currentBestLocation == null) return true;
		    
		    // A fix more than 60000 ms newer always wins, and one more than 60000 ms older always
		    // loses, whatever its accuracy.
		    final long timeDeltaMillis = newLocation.getTime()-currentBestLocation.getTime();
		    final boolean isSignificantlyNewer = timeDeltaMillis > 1000 * 60;
		    final boolean isSignificantlyOlder = timeDeltaMillis < -1000 * 60;
		    final boolean isNewer = timeDeltaMillis > 0;
		    if (isSignificantlyNewer) return true;
		    else if (isSignificantlyOlder) return false;
		    
		    // getAccuracy is a radius in metres, so a smaller value is better. The float
		    // difference is truncated toward zero, so a fix only 0.7 m worse counts as equally
		    // accurate.
		    final int accuracyDeltaMeters = (int) (newLocation.getAccuracy()-currentBestLocation.getAccuracy());
		    final boolean isLessAccurate = accuracyDeltaMeters > 0;
		    final boolean isMoreAccurate = accuracyDeltaMeters < 0;
		    final boolean isSignificantlyLessAccurate = accuracyDeltaMeters > 200;
		    
		    final boolean isFromSameProvider = isSameProvider(newLocation.getProvider(), currentBestLocation.getProvider());
		    
		    // Example: a fix 30 s newer at 20 m against a best of 10 m is 10 m less accurate, so
		    // it wins only if both come from the same provider. At 250 m against 10 m it is
		    // significantly less accurate and loses.
		    if (isMoreAccurate) return true;
		    else if (isNewer && !isLessAccurate) return true;
		    else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) return true;
		    return false;
		}

		//checks whether two providers are the same
		private boolean isSameProvider(final String provider1, final String provider2)
		{
		    if(provider1 == null) return provider2 == null;
		    return provider1.equals(provider2);
		}
		
		@Override
		public void onLocationChanged(final Location location)
		{
			// only keep the new location if it's better than the best one so far
			if(isBetterLocation(location, bestLocation)) bestLocation = location;
			
			// The best fix is handled, which need not be the one just received. A rejected fix
			// re-handles the previous best, and that adds zero distance because lastLocation
			// already equals it.
			handleLocation(bestLocation);
		}
		
		@Override
		public void onProviderDisabled(final String provider)
		{
			LocationFormat.logInfo("User disabled location provider (" + provider + "), will try another one.");
			
			//check whether there are other providers active
			boolean noActiveProvider = true;
			for(String pr : providers)
			{
				// Updates stop only when every listed provider in use is disabled.
				if(pr.equals(LocationManager.NETWORK_PROVIDER) && prefs.useGpsOnly()) continue;
				if(locationManager.isProviderEnabled(pr)) noActiveProvider = false;
			}
			
			if(noActiveProvider)
			{
				LocationFormat.logInfo("All viable location providers have been disabled, bailing out.");
				final Intent intent = new Intent("eu.ralnevia.apps.android.mlb.UNABLE_TO_LOCATE");
				sendBroadcast(intent);
				
				// Stop updates since we can't get a location anyway.
				locationManager.removeUpdates(this);
					
				// End a trip being logged the way stopLogging does, then reset all flags
				if(logging) stopLogging();
				// Clearing scanning lets the next startScanning register the listener again.
				logging = false;
				scanning = false;
					
				// Remove this specific reference to allow full cleanup.
				synchronized (lock)
				{
					trip = null;
				}
			}
		}
		
		@Override
		public void onProviderEnabled(final String provider)
		{
		}
		
		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras)
		{
			switch (status)
			{
				// Only a temporary outage is reported; other status values are ignored.
				case LocationProvider.TEMPORARILY_UNAVAILABLE:
					
					final Intent intent = new Intent("eu.ralnevia.apps.android.mlb.ACCURACY_INFO");
					sendBroadcast(intent);
			}
		}
	};
	
	private void handleLocation(final Location location)
	{
		LocationFormat.logInfo("Position has been updated, hash: " + hashCode());
		
		final TripSummary stats = buildStats(location);
		
		// While logging, the ongoing notification is refreshed under the same id as
		// startForeground, showing the running distance in the preferred unit.
		if(logging)
		{
			notificationBuilder.setContentText(getString(R.string.you_have_driven, LocationFormat.formatDistanceAutoUnit(trip.getDistance(), prefs.getUnit())));
			notificationManager.notify(34816, notificationBuilder.build());
		}
		
		final Intent intent = new Intent("eu.ralnevia.apps.android.mlb.LOCATION_UPDATE");
		intent.setPackage(getPackageName());
		intent.putExtra("STATS", stats);
		sendBroadcast(intent);
		// This is updated last, after buildStats has measured the step from the previous fix to
		// this one; the next fix measures from here.
		lastLocation = location;
	}
	
	private TripSummary buildStats(final Location location)
	{
		// Position, accuracy, provider and, when present, speed are filled for every fix; trip
		// fields are added only while logging.
		final TripSummary stats = new TripSummary();
		stats.setLatitude(location.getLatitude());
		stats.setLongitude(location.getLongitude());
		stats.setAccuracy(Double.valueOf(location.getAccuracy()));
		stats.setProvider(location.getProvider());
		if(location.hasSpeed()) stats.setSpeed(location.getSpeed());
		
		if(!logging) return stats;
		
		synchronized(lock)
		{
			trip.setDestinationLatitude(location.getLatitude());
			trip.setDestinationLongitude(location.getLongitude());
			// distanceTo gives the metres between the previously handled fix and this one, and
			// that single step is passed to addDistance.
			trip.addDistance(lastLocation.distanceTo(location));
			trip.addAccuracy(location.getAccuracy());
			
			stats.setStartLongitude(trip.getStartLongitude());
			stats.setStartLatitude(trip.getStartLatitude());
			stats.setDistance(trip.getDistance());
		}
		
		return stats;
	}
	
	private void startLocationUpdates()
	{
		// By default a provider delivers a fix at most every 1000 ms and only after 5 m of
		// movement; increased precision sets both limits to zero.
		long time = 1000L;
		float distance = 5f;

		if(prefs.isIncreasedPrecision())
		{
			time = 0L;
			distance = 0f;
		}
		
		boolean noActiveProvider = true;
		for(String pr : providers)
		{
			//check if user wants to only use gps
			if(pr.equals(LocationManager.NETWORK_PROVIDER) && prefs.useGpsOnly()) continue;
			
			if(locationManager.isProviderEnabled(pr))
			{
				// Every enabled provider gets the same listener, so GPS and network fixes compete
				// in isBetterLocation.
				locationManager.requestLocationUpdates(pr, time, distance, locationListener);
				noActiveProvider = false;
			}
		}
		
		if(noActiveProvider)
		{
			LocationFormat.logInfo("All viable location providers have been disabled, bailing out.");
			final Intent intent = new Intent("eu.ralnevia.apps.android.mlb.UNABLE_TO_LOCATE");
			sendBroadcast(intent);
			// Nothing listens, so a later startScanning must try again.
			scanning = false;
		}
	}
	
	private void stopLocationUpdates()
	{
		locationManager.removeUpdates(locationListener);
	}
	
	public class LocalBinder extends Binder
	{
		public TrackingService getService()
		{
			return TrackingService.this;
		}
	}
	
	public void startScanning()
	{
		LocationFormat.logInfo("Service has started scanning, hash: " + hashCode());
		
		// Repeated calls while already scanning only log, so the listener is registered once.
		if(scanning) return;
		
		scanning = true;
		startLocationUpdates();
	}
	
	public boolean startLogging(final Double odometer)
	{
		LocationFormat.logInfo("Service has started logging, hash: " + hashCode());
		
		// Logging cannot begin until at least one fix has been handled, because the trip starts at
		// lastLocation; until then this returns false.
		if(lastLocation == null) return false;
		
		// The partial wake lock keeps the CPU running while a trip is recorded; stopLogging and
		// onDestroy release it.
		if(!wakeLock.isHeld()) wakeLock.acquire();
		
		String channelId = "";
		
		if ( Build.VERSION.SDK_INT >= 26) //If API 26 or higher need to use channel ID
		{
			channelId = "eu.ralnevia.apps.android.mlb.NOTIFICATION_CHANNEl";
		}
		
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId);
		notificationBuilder.setContentTitle(getString(R.string.trip_is_recorded));
		notificationBuilder.setContentText(getString(R.string.you_have_driven, getString(R.string.dash)));
		notificationBuilder.setWhen(System.currentTimeMillis());
		notificationBuilder.setSmallIcon(R.drawable.ic_directions_car_white_24dp);
		notificationBuilder.setOngoing(true);
		final Intent intent = new Intent(this, MainActivity.class);
		final PendingIntent pi = PendingIntent.getActivity(this, 0, intent, 0);
		notificationBuilder.setContentIntent(pi);
		// handleLocation later updates this notification id and stopForeground removes it.
		startForeground(34816, notificationBuilder.build());
		
		// The value 2000 skips reminders; otherwise the first reminder uses the same delay table
		// as reminderTask.
		if(prefs.getReminderFrequency() != 2000)
		{
			long initialDelay = 0;
			switch(prefs.getReminderFrequency())
			{
				case 2001: initialDelay = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 15; break;
				case 2002: initialDelay = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 3; break;
				case 2003: initialDelay = AlarmManager.INTERVAL_FIFTEEN_MINUTES; break;
			}
			
			handler.postDelayed(reminderTask, initialDelay);
		}
		
		logging = true;
		synchronized(lock)
		{
			// The trip starts at the last handled fix; the odometer is null when reached through
			// startLoggingNow.
			trip = Trip.create(lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getAccuracy(), odometer);
			trip.setOdometerStart(odometer);
			trip.addAccuracy(lastLocation.getAccuracy());
			trip.setStartDate(new Date());
			trip.setStartLatitude(lastLocation.getLatitude());
			trip.setStartLongitude(lastLocation.getLongitude());
		}
		return true;
	}
	
	public void stopScanning()
	{
		LocationFormat.logInfo("Service has finished scanning, hash: " + hashCode());
		
		// While logging, scanning continues so the trip keeps receiving fixes; stopLogging does
		// not remove updates, so a later stopScanning is needed for that.
		if(logging) return;
		
		scanning = false;
		stopLocationUpdates();
	}
	
	public boolean hasLocation()
	{
		return lastLocation != null;
	}
	
	public boolean startLoggingNow()
	{
		return startLogging(null);
	}
	
	public Trip stopLogging()
	{
		synchronized(lock)
		{
			// The finally block runs after the copy is made, so the state is reset whatever
			// Trip.copy does, including when it throws.
			try
			{
				LocationFormat.logInfo("Service has finished logging, hash: " + hashCode());
				//TODO: Will this fail if the trip is null?
				final Trip copy = Trip.copy(trip);
				copy.setEndDate(new Date());
				return copy;
			}
			finally
			{
				trip = null;
				// Clearing logging also stops trip updates in buildStats and lets stopScanning
				// remove location updates.
				logging = false;
				handler.removeCallbacks(reminderTask);
				if(wakeLock.isHeld()) wakeLock.release();
				// Passing true removes the trip notification along with the foreground state.
				stopForeground(true);
			}
		}
	}
	
	public boolean isLogging()
	{
		return logging;
	}
	
	@Override
	public IBinder onBind(final Intent intent)
	{
		LocationFormat.logInfo("Service has been bound, hash: " + hashCode());
		return binder;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		LocationFormat.logInfo("Service has been created, hash: " + hashCode());
		
		prefs = AppPreferences.getInstance(this);
		final PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		// The wake lock is created once here and reused; startLogging acquires it only if it is
		// not already held.
		wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MLB");
		
		locationManager = (LocationManager)getSystemService(LOCATION_SERVICE);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		// If we're on Android Oreo or newer we have to create a channel to post notifications on.
		if ( Build.VERSION.SDK_INT >= 26)
		{
			NotificationChannel channel = new NotificationChannel("eu.ralnevia.apps.android.mlb.NOTIFICATION_CHANNEl", getString(R.string.mileage_logbook), NotificationManager.IMPORTANCE_LOW);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// This repeats the wake lock and reminder cleanup from stopLogging, for when the service
		// is destroyed mid-trip without stopLogging.
		if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
		stopLocationUpdates();
		handler.removeCallbacks(reminderTask);
		notificationManager.cancelAll();
		LocationFormat.logInfo("Service has been destroyed, hash: " + hashCode());
	}
	
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId)
	{
		LocationFormat.logInfo("Service got start command, hash: " + hashCode());
		// START_STICKY asks the system to recreate the service after it is killed. A start command
		// does nothing else, and all work comes through bound calls.
		return Service.START_STICKY;
	}
}
