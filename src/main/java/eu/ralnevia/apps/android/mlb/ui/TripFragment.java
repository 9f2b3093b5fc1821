package eu.ralnevia.apps.android.mlb.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.TripDatabase;
import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.a.TripPurpose;

/**
 * Shows one trip of the logbook, given by its item URI, and lets the user change its note and purpose or delete it.
 * TripActivity finishes with result code 0xde00 after a change, so the logbook reloads its list.
 */
public class TripFragment extends Fragment
{
	/** The item URI of the trip shown. */
	private Uri tripUri;
	/** The editable note of the trip. */
	private EditText noteEdit;
	/** Selects the business purpose; otherwise the trip is private. */
	private RadioButton businessButton;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		tripUri = getArguments().getParcelable("vnd.android.cursor.item/trip");
		// indicate this fragment provides the save and delete actions
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.trip_fragment, container, false);
		final int unit = AppPreferences.getInstance(getActivity()).getUnit();

		// read the trip from the content provider
		final Cursor cursor = getActivity().getContentResolver().query(tripUri, TripDatabase.columnNames, null, null, null);
		cursor.moveToFirst();
		final Trip trip = Trip.fromCursor(cursor);
		cursor.close();

		// list the recorded values, the odometer only when known
		final StringBuilder details = new StringBuilder();
		details.append(getString(R.string.start_date)).append(": ").append(LocationFormat.formatDateTime(trip.getStartDate())).append('\n');
		details.append(getString(R.string.end_date)).append(": ").append(LocationFormat.formatDateTime(trip.getEndDate())).append('\n');
		details.append(getString(R.string.distance)).append(": ").append(LocationFormat.formatDistance(trip.getDistance(), unit)).append('\n');
		// like the exports, a private trip gets no reimbursement when the settings say so
		final boolean unpaid = TripPurpose.PRIVATE.name().equals(trip.getCategory()) && AppPreferences.getInstance(getActivity()).isReimbursementForPrivateTrip();
		details.append(getString(R.string.reimbursement)).append(": ").append(unpaid ? getString(R.string.dash) : LocationFormat.formatReimbursement(getActivity(), trip.getDistance())).append('\n');
		details.append(getString(R.string.starting_address)).append(": ").append(trip.getStartAddress() == null ? getString(R.string.dash) : trip.getStartAddress()).append('\n');
		details.append(getString(R.string.starting_position)).append(": ").append(LocationFormat.formatCoordinates(trip.getStartLatitude(), trip.getStartLongitude())).append('\n');
		details.append(getString(R.string.destination_address)).append(": ").append(trip.getDestinationAddress() == null ? getString(R.string.dash) : trip.getDestinationAddress()).append('\n');
		details.append(getString(R.string.destination_position)).append(": ").append(LocationFormat.formatCoordinates(trip.getDestinationLatitude(), trip.getDestinationLongitude()));
		if (trip.getOdometerStart() != null)
		{
			details.append('\n').append(getString(R.string.odometer_start)).append(": ").append(LocationFormat.formatDistance(trip.getOdometerStart(), unit));
			details.append('\n').append(getString(R.string.odometer_end)).append(": ").append(LocationFormat.formatDistance(trip.getOdometerEnd(), unit));
		}
		((TextView)rootView.findViewById(R.id.details_textview)).setText(details);

		// note and purpose can be changed
		noteEdit = (EditText)rootView.findViewById(R.id.note_edittext);
		noteEdit.setText(trip.getNote());
		businessButton = (RadioButton)rootView.findViewById(R.id.business_radio);
		final RadioButton privateButton = (RadioButton)rootView.findViewById(R.id.private_radio);
		if (TripPurpose.PRIVATE.name().equals(trip.getCategory()))
		{
			privateButton.setChecked(true);
		}
		else
		{
			businessButton.setChecked(true);
		}

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.trip, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.action_save)
		{
			final ContentValues values = new ContentValues();
			values.put("note", noteEdit.getText().toString());
			values.put("category", (businessButton.isChecked() ? TripPurpose.BUSINESS : TripPurpose.PRIVATE).name());
			getActivity().getContentResolver().update(tripUri, values, null, null);
		}
		else if (item.getItemId() == R.id.action_delete)
		{
			getActivity().getContentResolver().delete(tripUri, null, null);
		}
		else
		{
			return false;
		}
		// let the logbook reload its list
		getActivity().setResult(0xde00);
		getActivity().finish();
		return true;
	}
}
