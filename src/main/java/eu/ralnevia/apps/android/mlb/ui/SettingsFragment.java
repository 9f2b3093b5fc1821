/*
 * Builds the settings screen from an XML preference resource and adds behaviour to a few entries.
 * Two preferences share one listener that accepts the change and then asks whether to restart; a
 * yes answer recreates the hosting activity. The reimbursement value is refused unless it parses
 * to a number above zero. The Bluetooth device list is filled at creation with an ignore entry
 * followed by the adapter's bonded devices.
 */
package eu.ralnevia.apps.android.mlb.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.widget.Toast;

import eu.ralnevia.apps.android.mlb.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * A fragment showing a number of options to edit.
 * <p>
 * This fragment uses Androids <code>PreferenceFragmentCompat</code> to generate its UI.
 * See also "res/xml/settings.xml".
 * </p>
 */
public final class SettingsFragment extends PreferenceFragmentCompat
{
	/** A dialog to confirm the reset of application settings leading to a restart of the application. */
	public static class ResetConfirmDialog extends ChoiceDialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Both buttons get the same listener, so the listener set by the caller tells yes from
			// no by the which argument.
			return new AlertDialog.Builder(getActivity()).setCancelable(false).setTitle(R.string.confirmation).setMessage(R.string.application_reset_message).setPositiveButton(R.string.yes, positiveListener).setNegativeButton(R.string.no, positiveListener).create();
		}
	}

	/** React to specific changes in settings... */
	private final Preference.OnPreferenceChangeListener changeListener = new Preference.OnPreferenceChangeListener()
	{
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue)
		{
			final ChoiceDialogFragment confirmReset = new ResetConfirmDialog();
			confirmReset.setPositiveListener(new DialogInterface.OnClickListener()
			{
				@Override
				@TargetApi(11)
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if (which == DialogInterface.BUTTON_POSITIVE)
					{
						Objects.requireNonNull(getActivity()).recreate();
					}
				}
			});
			confirmReset.show(getChildFragmentManager(), null);
			// Returning true stores the new value before the user answers, so choosing no keeps
			// the change but skips the recreate.
			return true;
		}
	};

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		addPreferencesFromResource(R.xml.settings);

		// catch changes to some preferences to react on them
		findPreference(getString(R.string.key_use_gps_only)).setOnPreferenceChangeListener(changeListener);
		findPreference(getString(R.string.key_increased_precision)).setOnPreferenceChangeListener(changeListener);
		findPreference(getString(R.string.key_reimbursement_per_unit)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				try
				{
					// Non-positive values go through the same catch as unparseable text, so "0" or
					// "-3" show the warning just like "abc".
					if (Double.parseDouble((String)newValue) <= 0) throw new NumberFormatException();
				}
				catch (NumberFormatException nfe)
				{
					Toast.makeText(getActivity(), R.string.non_zero_positive_warning, Toast.LENGTH_LONG).show();
					// False discards the entered value and keeps the previous one.
					return false;
				}
				return true;
			}
		});

		// get information about bluetooth devices and generate the list programatically
		final List<String> addresses = new ArrayList<>();
		// Index 0 pairs an empty address with the ignore label; ListPreference matches entries to
		// values by position, so both lists must keep the same length and order.
		addresses.add("");
		final List<String> names = new ArrayList<>();
		names.add(getString(R.string.ignore));
		final BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
		if (bluetooth != null)
		{
			if (!bluetooth.isEnabled())
			{
				bluetooth.enable();
				// With count running from 1 to 11, this waits at most 11 × 250 ms, about 2.75 s,
				// on the calling thread; if the adapter is still off, the code goes on anyway.
				for (int count = 1; !bluetooth.isEnabled() && count < 12; ++count)
				{
					try
					{
						Thread.sleep(250);
					}
					catch (InterruptedException ignore)
					{
					}
				}
			}
			final Set<BluetoothDevice> devices = bluetooth.getBondedDevices();
			if (devices != null && !devices.isEmpty())
			{
				// Each device adds its address and name in the same step, keeping the two lists
				// aligned.
				for (BluetoothDevice device : devices)
				{
					addresses.add(device.getAddress());
					names.add(device.getName());
				}
			}
		}
		final ListPreference listPreference = (ListPreference)findPreference(getString(R.string.key_bluetooth_device));
		listPreference.setEntries(names.toArray(new String[names.size()]));
		listPreference.setEntryValues(addresses.toArray(new String[addresses.size()]));
	}
}
