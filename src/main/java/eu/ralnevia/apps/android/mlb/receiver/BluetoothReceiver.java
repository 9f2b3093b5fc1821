/*
 * Starts the tracking invocation service when the Bluetooth device saved in preferences connects
 * at the ACL level, and stops it when that device disconnects. Broadcasts for other devices are
 * ignored, as are all broadcasts when the stored address is empty.
 */
package eu.ralnevia.apps.android.mlb.receiver;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.service.TrackingInvocationService;

public class BluetoothReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
		final AppPreferences prefs = AppPreferences.getInstance(context);
		final String chosenAddress = prefs.getBluetoothDevice();
		
		if("".equals(chosenAddress)) return;
		final String deviceAddress = device.getAddress();
		if(!deviceAddress.equals(chosenAddress)) return;
		
		final Intent serviceIntent = new Intent(context, TrackingInvocationService.class);
		// Only the ACL connect and disconnect actions are acted on; any other action is logged and
		// dropped.
		if(BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
		{
			context.startService(serviceIntent);
		}
		else if(BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()))
		{
			context.stopService(serviceIntent);
		}
		else LocationFormat.logInfo("Received a bluetooth intent we can't handle.");
	}
}
