package eu.ralnevia.apps.android.mlb.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.TripContentProvider;
import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.a.TripPurpose;
import eu.ralnevia.apps.android.mlb.a.TripSummary;
import eu.ralnevia.apps.android.mlb.util.SimpleTextWatcher;
import eu.ralnevia.apps.android.mlb.service.TrackingService;

import java.util.Objects;

/**
 * The main screen of the application holding status information and a button to start/stop recording location information.
 * This fragment starts/stops logging of the tracking service and asks for settings like odometer value and note.
 */
public class RecordingFragment extends Fragment
{
	/** A dialog asking the user for a note, the trip's purpose and optionally the odometer value before a trip is saved. */
	public static class NoteDialog extends ChoiceDialogFragment
	{
		private Trip trip;
		/** The dialog whose views were last set up, null until the first one is. */
		private Dialog preparedDialog;
		
		public void setTrip(Trip trip)
		{
			this.trip = trip;
			// kept when the screen turns, so the trip and the listener saving it stay
			setRetainInstance(true);
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final AppPreferences preferences = AppPreferences.getInstance(getActivity());
			// enable editing odometer in confirmation dialog if enabled in preferences and the trip started with one
			final View dialogContent = View.inflate(getActivity(), preferences.isConfirmOdometer() && trip.getOdometerStart() != null ? R.layout.note_odometer_dialog : R.layout.note_dialog, null);
			final EditText odometerEdit = (EditText)dialogContent.findViewById(R.id.odometer_edittext);
			if (odometerEdit != null)
			{
				// 1001 selects imperial units
				odometerEdit.setHint(preferences.getUnit() == 1001 ? R.string.odometer_value_imperial : R.string.odometer_value_metric);
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setTitle(R.string.note);
			builder.setView(dialogContent);
			builder.setPositiveButton(R.string.ok, positiveListener);
			return builder.create();
		}
		
		@Override
		public void onDestroyView()
		{
			// the kept fragment must not take the closing of its old dialog as the user's dismissal
			if (getDialog() != null) getDialog().setDismissMessage(null);
			super.onDestroyView();
		}
		
		/** Check pre-conditions and register listener for the dialog. */
		@Override
		public void onResume()
		{
			super.onResume();
			
			// 1. get preference settings and dialog elements to take care of
			final AppPreferences preferences = AppPreferences.getInstance(getActivity());
			final AlertDialog dialog = (AlertDialog)getDialog();
			// set up each dialog once; one made anew when the screen turns restores what the user chose
			if (dialog == preparedDialog) return;
			final boolean restored = preparedDialog != null;
			preparedDialog = dialog;
			final View progressBar = dialog.findViewById(R.id.progress_view);
			final Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			final RadioButton privateButton = (RadioButton)dialog.findViewById(R.id.private_radio);
			final RadioButton businessButton = (RadioButton)dialog.findViewById(R.id.business_radio);
			final EditText note = (EditText)dialog.findViewById(R.id.note_edittext);
			final EditText odometerEdit = (EditText)dialog.findViewById(R.id.odometer_edittext);
			if (odometerEdit != null)
			{
				final String odometerValue = String.valueOf(LocationFormat.toDistanceUnits(trip.getDistance() + trip.getOdometerStart(), preferences.getUnit()));
				if (!restored) odometerEdit.setText(odometerValue);
				odometerEdit.addTextChangedListener(new SimpleTextWatcher()
				{
					@Override
					public void onTextEdited(Editable s)
					{
						// restore the previous value if the input is not a number
						try
						{
							final double value = LocationFormat.fromDistanceUnits(Double.parseDouble(s.toString()), preferences.getUnit());
							final double distance = trip.getOdometerStart() >= value ? trip.getDistance() : (value - trip.getOdometerStart());
							trip.setDistance(distance);
						}
						catch (NumberFormatException nfe)
						{
							odometerEdit.setText(odometerValue);
						}
					}
				});
			}

			// 2. register listeners
			privateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked) trip.setCategory(TripPurpose.PRIVATE.name());
				}
			});
			businessButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					if (isChecked) trip.setCategory(TripPurpose.BUSINESS.name());
				}
			});

			// 3. configure dialog elements
			if (restored)
			{
				// the restored radio buttons show the purpose the user chose
			}
			else if (TripPurpose.BUSINESS == preferences.getDefaultTripCategory())
			{
				privateButton.setChecked(false);
				businessButton.setChecked(true);
				trip.setCategory(TripPurpose.BUSINESS.name());
			}
			else
			{
				privateButton.setChecked(true);
				businessButton.setChecked(false);
				trip.setCategory(TripPurpose.PRIVATE.name());
			}
			note.addTextChangedListener(new SimpleTextWatcher()
			{
				@Override
				public void onTextEdited(Editable s)
				{
					trip.setNote(s.toString());
				}
			});

			// 4. perform address lookup (may need a considerable time) and layout output (replace progress bar) when done
			if (!restored) new AsyncTask<Trip, Void, Trip>()
			{
				@Override
				protected Trip doInBackground(Trip... params)
				{
					final Trip trip = params[0];
					trip.setStartAddress(LocationFormat.reverseGeocode(getActivity(), trip.getStartLatitude(), trip.getStartLongitude()));
					trip.setDestinationAddress(LocationFormat.reverseGeocode(getActivity(), trip.getDestinationLatitude(), trip.getDestinationLongitude()));
					return trip;
				}

				@Override
				protected void onPreExecute()
				{
					super.onPreExecute();
					confirm.setEnabled(false);
					// disable note to not allow user setting note that will be replaced afterwards
					if (preferences.isSuggestNotesByAddress()) note.setEnabled(false);
					progressBar.setVisibility(View.VISIBLE);
				}

				@Override
				protected void onPostExecute(Trip trip)
				{
					super.onPostExecute(trip);
					if (confirm != null) confirm.setEnabled(true);
					if (progressBar != null) progressBar.setVisibility(View.GONE);
					if (note != null)
					{
						// re-enable note after the lookup
						note.setEnabled(true);
						if (preferences.isSuggestNotesByAddress())
						{
							// limit note length and use the first part of the address until the first line break
							final String start = trip.getStartAddress() == null ? "N/A" : trip.getStartAddress().split(System.getProperty("line.separator"))[0];
							final String first = (start.length() > 20 ? start.substring(0, start.length() > 20 ? 20 : start.length()) + "…" : start);
							final String dest = trip.getDestinationAddress() == null ? "N/A" : trip.getDestinationAddress().split(System.getProperty("line.separator"))[0];
							final String second = (dest.length() > 20 ? dest.substring(0, dest.length() > 20 ? 20 : dest.length()) + "…" : dest);
							note.setText(first + " → " + second);
						}
					}
					if (trip.getStartAddress() == null || trip.getDestinationAddress() == null)
					{
						Toast.makeText(getActivity(), R.string.address_lookup_timeout, Toast.LENGTH_SHORT).show();
					}
				}
			}.execute(trip);
		}
	}
	
	/** A dialog shown when the application was unable to locate the user. */
	public static class UnableToLocateDialog extends ChoiceDialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setTitle(R.string.error);
			builder.setMessage(R.string.unable_to_locate);
			builder.setPositiveButton(R.string.ok, positiveListener);
			return builder.create();
		}
	}
	
	/** A dialog shown when the signal accuracy is lower than expected. */
	public static class AccuracyWarningDialog extends ChoiceDialogFragment
	{
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.error);
			builder.setCancelable(false);
			builder.setMessage(R.string.accuracy_warning);
			builder.setPositiveButton(R.string.ignore, null); // only hide the dialog
			builder.setNegativeButton(R.string.stop, positiveListener);
			return builder.create();
		}
	}

	/** A dialog asking for the odometer value when starting to log a trip. */
	public static class OdometerDialog extends ChoiceDialogFragment
	{
		private double odometerValue;

		/**
		 * Returns the odometer value entered by the driver.
		 * It is set from the text field or initialized with the value from preferences.
		 * @return User-entered odometer value.
		 */
		public double getOdometerValue()
		{
			return odometerValue;
		}
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final View dialogContent = View.inflate(getActivity(), R.layout.odometer_dialog, null);
			final EditText odometerEdit = (EditText)dialogContent.findViewById(R.id.odometer_edittext);
			final AppPreferences preferences = AppPreferences.getInstance(getActivity());
			// 1001 selects imperial units
			odometerEdit.setHint(preferences.getUnit() == 1001 ? R.string.odometer_value_imperial : R.string.odometer_value_metric);
			if (preferences.isPrepopulateOdometer())
			{
				final double latestValue = LocationFormat.toDistanceUnits(preferences.getLatestOdometer(), preferences.getUnit());
				odometerEdit.setText(""+latestValue);
				odometerValue = latestValue;
			}
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setCancelable(false);
			builder.setTitle(R.string.odometer);
			builder.setView(dialogContent);
			builder.setPositiveButton(R.string.ok, positiveListener);
			return builder.create();
		}
		
		/** Check pre-conditions and register listener for the dialog. */
		@Override
		public void onResume()
		{
			super.onResume();
			
			final AlertDialog dialog = (AlertDialog)getDialog();
			final EditText odometerEdit = (EditText)dialog.findViewById(R.id.odometer_edittext);
			final Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
			// check if OK can be enabled...
			if (odometerEdit.getText().length() == 0)
			{
				okButton.setEnabled(false);
			}
			odometerEdit.addTextChangedListener(new SimpleTextWatcher()
			{
				@Override
				public void onTextEdited(Editable s)
				{
					try
					{
						odometerValue = Double.parseDouble(s.toString());
						okButton.setEnabled(true);
					}
					// disable OK as long as the input is not a number
					catch (NumberFormatException ignored)
					{
						okButton.setEnabled(false);
					}
				}
			});
		}
	}
	
	/** A asyncron task to retrieve addresses reversely geocoded from latitude/longitude pairs. */
	private static final class AddressLookupTask extends AsyncTask<Double, Void, String>
	{
		/** Context used for geocoding and reading resources. */
		private final Context context;
		/** The <code>TextView</code> to publish the reversed geocoded address to. */
		private final TextView view;
		
		/**
		 * Constructor initialising the components.
		 * @param context  used for geocoding and reading resources
		 * @param view     where to show the geocoded address
		 */
		public AddressLookupTask(Context context, TextView view)
		{
			this.context = context;
			this.view = view;
		}
		
		@Override
		protected String doInBackground(Double... params)
		{
			return LocationFormat.reverseGeocode(context, params[0].doubleValue(), params[1].doubleValue());
		}
		
		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
			final String dash = context.getString(R.string.dash);
			if (view != null)
			{
				view.setText(result == null ? dash : result);
			}
		}
	}
	
	/** The one and only button to start/stop data acquisition. */
	private ToggleButton startStopButton;
	/** Shows the start location as address and coordinates. */
	private TextView startingAddressView, startingPositionView;
	/** The current position as coordinates. */
	private TextView currentPositionView;
	/** The used location provider and the current accumulated reimbursement. */
	private TextView locationProviderView, reimbursementView;
	/** Shows the current speed and the distance travelled so far. */
	private TextView speedView, distanceView;
	/** A task running in a separate thread to retrieve addresses for displaying start and current position as human-readable text. */
	private AddressLookupTask addressTask;

	/**
	 * A binder between the service providing all the logging functionality and the UI.
	 * It is needed to be able to start, stop and monitor the logging process.
	 * The service is bound in <code>onActivityCreated()</code> and unbound in <code>onDestroy()</code>.
	 */
	private final TrackingServiceConnection serviceConnection = new TrackingServiceConnection(new TrackingServiceConnection.ServiceConnectionListener()
	{
		@Override
		public void onConnected(TrackingService service)
		{
			startStopButton.setChecked(service.isLogging());
			startStopButton.setEnabled(true);
		}
	})
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			super.onServiceDisconnected(name);
			startStopButton.setEnabled(false);
		}
	};

	/** A BroadcastReceiver to be run by the system handling broadcast messages on new locations or service status changes. It updates the UI's status information. */
	private final BroadcastReceiver locationReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("eu.ralnevia.apps.android.mlb.LOCATION_UPDATE".equals(intent.getAction()))
			{
				updateStats(intent.getExtras());
			}
			else if ("eu.ralnevia.apps.android.mlb.UNABLE_TO_LOCATE".equals(intent.getAction()))
			{
				// show information to user and reset UI when acknowledged
				final ChoiceDialogFragment dialog = new UnableToLocateDialog();
				dialog.setPositiveListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						resetDisplay();
					}
				});
				dialog.show(getFragmentManager(), null);
			}
			else if ("eu.ralnevia.apps.android.mlb.ACCURACY_INFO".equals(intent.getAction()))
			{
				Toast.makeText(getActivity(), R.string.signal_lost, Toast.LENGTH_LONG).show();
			}
			else if ("eu.ralnevia.apps.android.mlb.ACCURACY_WARNING".equals(intent.getAction()))
			{
				// warn the user and reset UI when the user chooses to stop
				final ChoiceDialogFragment dialog = new AccuracyWarningDialog();
				dialog.setPositiveListener(new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						if (which == DialogInterface.BUTTON_NEGATIVE)
						{
							resetDisplay();
						}
					}
				});
				dialog.show(getFragmentManager(), null);
			}
		}
	};

	/** Reset the state of the UI for a new (or aborted) trip. */
	private void resetDisplay()
	{
		startStopButton.setChecked(false);
		startingAddressView.setText(R.string.dash);
		startingPositionView.setText(R.string.dash);
		speedView.setText(R.string.dash);
		reimbursementView.setText(R.string.dash);
		distanceView.setText(R.string.dash);
	}

	/**
	 * Updates the status fields based on the statistic info received from the service (in a bundle).
	 * @param extras  The bundle to extract a serialized trip summary from.
	 */
	private void updateStats(Bundle extras)
	{
		final TripSummary summary = (TripSummary)extras.getSerializable("STATS");
		final AppPreferences preferences = AppPreferences.getInstance(getActivity());
		// set start location coordinates and possibly the address
		if (summary.getStartLatitude() != null)
		{
			startingPositionView.setText(LocationFormat.formatCoordinates(summary.getStartLatitude(), summary.getStartLongitude()));
			// look up the start address if none is shown yet
			if (startingAddressView.getText() == null || startingAddressView.getText().length() <= 1)
			{
				// lookup start address asynchronously
				startAddressLookup(startingAddressView, summary.getStartLatitude(), summary.getStartLongitude(), true);
			}
		}
		if (summary.getLatitude() != null)
		{
			currentPositionView.setText(LocationFormat.formatCoordinates(summary.getLatitude(), summary.getLongitude()));
		}
		String locationProviderText = summary.getProvider() != null ? LocationFormat.getProviderName(getActivity(), summary.getProvider()) + " / " : getString(R.string.dash) + " / ";
		locationProviderText = summary.getAccuracy() != null ? locationProviderText + LocationFormat.formatDistanceAutoUnit(summary.getAccuracy(), preferences.getUnit()) : locationProviderText + getString(R.string.dash);
		locationProviderView.setText(locationProviderText);
		if (summary.getSpeed() != null)
		{
			speedView.setText(LocationFormat.formatSpeed(getActivity(), summary.getSpeed()));
		}
		if (summary.getDistance() != null)
		{
			distanceView.setText(LocationFormat.formatDistanceAutoUnit(summary.getDistance(), preferences.getUnit()));
			reimbursementView.setText(LocationFormat.formatReimbursement(getActivity(), summary.getDistance()));
		}
	}

	/**
	 * Starts an asynchrounous task to retrieve an address from latitude/longitude pairs and display it to a view.
	 * @param updateView  the <code>TextView</code> where to write the address to
	 * @param latitude    the latitude to be geocoded
	 * @param longitude   the longitude to be geocoded
	 * @param background  whether the task should be started immediately without checking for a running lookup
	 */
	private void startAddressLookup(TextView updateView, double latitude, double longitude, boolean background)
	{
		if (background)
		{
			// start immediately without any check
			new AddressLookupTask(getActivity(), updateView).execute(latitude, longitude);
		}
		else
		{
			// run only if visible and there is no lookup running
			if (isVisible() && (addressTask == null || addressTask.getStatus() == AsyncTask.Status.FINISHED))
			{
				addressTask = new AddressLookupTask(getActivity(), updateView);
				addressTask.execute(latitude, longitude);
			}
		}
	}

	/**
	 * Asks the user for a note and, when confirmed, stores the trip in the database and the current odometer value in the preferences.
	 */
	private void saveTrip(final Trip trip)
	{
		final NoteDialog dialog = new NoteDialog();
		dialog.setTrip(trip);
		dialog.setPositiveListener(new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// the dialog's own context, as the dialog outlives this fragment when the screen turns
				final Context context = ((AlertDialog)dialog).getContext();
				if (which == DialogInterface.BUTTON_POSITIVE)
				{
					context.getContentResolver().insert(TripContentProvider.CONTENT_URI, trip.toContentValues());
					// update latest odometer in preferences
					if (trip.getOdometerStart() != null)
					{
						final AppPreferences preferences = AppPreferences.getInstance(context);
						preferences.setLatestOdometer(trip.getDistance() + trip.getOdometerStart());
					}
					Toast.makeText(context, R.string.trip_saved, Toast.LENGTH_LONG).show();
				}
				resetDisplay();
			}
		});
		dialog.show(getFragmentManager(), null);
	}

	@TargetApi(14)
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// bind to the service, creating the service instance if needed
		final Intent serviceIntent = new Intent(getActivity(), TrackingService.class);
		Objects.requireNonNull(getActivity()).getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE+Context.BIND_IMPORTANT);
		// register receiver to handle location updates, unable-to-locate and accuracy messages sent from the service;
		// only senders holding this app's signature permission reach it
		final String permission = "eu.ralnevia.apps.android.mlb.permission.TRACKING";
		getActivity().registerReceiver(locationReceiver, new IntentFilter("eu.ralnevia.apps.android.mlb.LOCATION_UPDATE"), permission, null);
		getActivity().registerReceiver(locationReceiver, new IntentFilter("eu.ralnevia.apps.android.mlb.UNABLE_TO_LOCATE"), permission, null);
		getActivity().registerReceiver(locationReceiver, new IntentFilter("eu.ralnevia.apps.android.mlb.ACCURACY_INFO"), permission, null);
		getActivity().registerReceiver(locationReceiver, new IntentFilter("eu.ralnevia.apps.android.mlb.ACCURACY_WARNING"), permission, null);
		// indicate this fragment provides controls for the action bar
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// inflate this fragments layout from XML
		final View rootView = inflater.inflate(R.layout.recording_fragment, container, false);
		final AppPreferences preferences = AppPreferences.getInstance(getActivity());

		// set listeners and text views of all elements visible on this fragment
		startStopButton = (ToggleButton)rootView.findViewById(R.id.start_stop_button);
		startStopButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				LocationFormat.logInfo("Start/Stop-button clicked, state is "+startStopButton.isChecked());
				final TrackingService service = serviceConnection.getService();
				if (startStopButton.isChecked())
				{
					// start logging if a location is known
					if (service.hasLocation())
					{
						// in case odometers are required start logging with asking user for odometer
						if (preferences.isOdometerRequest())
						{
							final OdometerDialog dialog = new OdometerDialog();
							dialog.setPositiveListener(new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialogInterface, int which)
								{
									final double distance = LocationFormat.fromDistanceUnits(dialog.getOdometerValue(), preferences.getUnit());
									service.startLogging(distance);
								}
							});
							dialog.show(getFragmentManager(), null);
						}
						// in case the odometer value does not need to be requested, start immediately
						else
						{
							service.startLoggingNow();
						}
					}
					// ... otherwise return to ready screen and ask user to try again
					else
					{
						Toast.makeText(getActivity(), R.string.still_searching_location, Toast.LENGTH_LONG).show();
						startStopButton.setChecked(false);
					}
				}
				// stop logging and offer to save the recorded trip
				else
				{
					final Trip trip = service.stopLogging();
					if (trip.getDistance() == 0.0d)
					{
						Toast.makeText(getActivity(), R.string.nothing_to_save, Toast.LENGTH_LONG).show();
					}
					else
					{
						saveTrip(trip);
					}
				}
			}
		});
		// wire up text views
		startingAddressView = (TextView)rootView.findViewById(R.id.starting_address_textview);
		startingPositionView = (TextView)rootView.findViewById(R.id.starting_position_textview);
		currentPositionView = (TextView)rootView.findViewById(R.id.current_position_textview);
		speedView = (TextView)rootView.findViewById(R.id.speed_textview);
		reimbursementView = (TextView)rootView.findViewById(R.id.reimbursement_textview);
		locationProviderView = (TextView)rootView.findViewById(R.id.location_provider_textview);
		distanceView = (TextView)rootView.findViewById(R.id.distance_textview);

		return rootView;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// unbind the service and unregister the receiver
		getActivity().getApplicationContext().unbindService(serviceConnection);
		getActivity().unregisterReceiver(locationReceiver);
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		// stop address lookup if running
		if (addressTask != null && addressTask.getStatus() != AsyncTask.Status.FINISHED)
		{
			addressTask.cancel(true);
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// show dialog to start with explaining what the application is about
		final AppPreferences preferences = AppPreferences.getInstance(getActivity());
		if (preferences.isFirstRun())
		{
			InfoDialog.newInstance(R.string.about, R.string.application_description).show(getFragmentManager(), null);
		}
	}
}
