package eu.ralnevia.apps.android.mlb.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import eu.ralnevia.apps.android.mlb.service.TrackingService;

/**
 * A binder between the service providing all the functionality and the UI.
 * It is needed to be able to start, stop and monitor the logging process.
 */
public class TrackingServiceConnection implements ServiceConnection
{
	/**
	 * A listener interface to call-back to the class having this object as field.
	 * It returns the bound service so methods can be directly be executed on the service (e.g. start/stop)
	 */
	public interface ServiceConnectionListener
	{
		void onConnected(TrackingService service);
	}
	
	/** The tracking service being monitored... */
	private TrackingService service;
	/** An optional listener implementation reacting on connection events. */
	private ServiceConnectionListener listener;
	
	public TrackingServiceConnection()
	{
	}
	
	public TrackingServiceConnection(ServiceConnectionListener listener)
	{
		this.listener = listener;
	}
	
	public TrackingService getService()
	{
		return service;
	}
	
	@Override
	public void onServiceConnected(ComponentName className, IBinder serviceBinder)
	{
		// the binder is the service's local binder, so cast it and get a reference to the service
		service = ((TrackingService.LocalBinder)serviceBinder).getService();
		if (listener != null && service != null)
		{
			listener.onConnected(service);
		}
	}
	
	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		// called when the connection to the service has been lost
		service = null;
	}
}
