/*
 * Exports trips read from a database cursor into a file in the app cache directory and returns
 * that file with its MIME type. exportTrips holds the whole flow: it opens the file, has the
 * subclass start the output, writes localized headings, one row per trip, a totals row and a
 * footer note, then has the subclass finish and closes the stream. Subclasses supply the format
 * through the abstract hooks. The rawNumbers flag chooses between formatted-string rows
 * (writeTripRow and writeTotalsRow) and typed-value rows (writeDetailedTripRow and writeSumRow).
 * Distance headings and values follow the unit preference, and the reimbursement total is computed
 * once from the summed distance.
 */
package eu.ralnevia.apps.android.mlb.export;

import android.content.Context;
import android.database.Cursor;

import eu.ralnevia.apps.android.mlb.AppPreferences;
import eu.ralnevia.apps.android.mlb.LocationFormat;
import eu.ralnevia.apps.android.mlb.R;
import eu.ralnevia.apps.android.mlb.a.Trip;
import eu.ralnevia.apps.android.mlb.a.TripPurpose;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

public abstract class TripExporter {

	private final Context context;
	private final AppPreferences preferences;
	/**
	 * Fixed at construction. When true, rows are passed as numbers and Date values instead of
	 * formatted text.
	 */
	private final boolean rawNumbers;

	/**
	 * The one-argument constructor gives string rows, which is the form HtmlExporter uses.
	 */
	protected TripExporter(Context context) {
		this(context, false);
	}

	protected TripExporter(Context context, boolean rawNumbers) {
		this.context = context;
		this.preferences = AppPreferences.getInstance(context);
		this.rawNumbers = rawNumbers;
	}

	protected abstract void startExport(OutputStream out) throws IOException;

	protected abstract void finishExport() throws IOException;

	protected abstract String mimeType();

	protected abstract String fileExtension();

	protected abstract void writeHeader(String departureDate, String arrivalDate,
			String driven, String averageAccuracy, String reimbursement,
			String departureAddress, String departurePosition,
			String destinationAddress, String destinationPosition,
			String odometerDeparture, String odometerArrival,
			String note, String category) throws IOException;

	/**
	 * An empty default, so a subclass only overrides the row variant that matches its rawNumbers
	 * setting.
	 */
	protected void writeTripRow(String departureDate, String arrivalDate,
			String driven, String averageAccuracy, String reimbursement,
			String departureAddress, String departurePosition,
			String destinationAddress, String destinationPosition,
			String odometerDeparture, String odometerArrival,
			String note, String category) throws IOException {

	}

	/**
	 * Used only when rawNumbers is true. The odometer values are null when the trip has none,
	 * rather than an empty string.
	 */
	protected void writeDetailedTripRow(Date departureDate, Date arrivalDate,
			double driven, double averageAccuracy, double reimbursement,
			String departureAddress, String departurePosition,
			String destinationAddress, String destinationPosition,
			Double odometerDeparture, Double odometerArrival,
			String note, String category) {

	}

	protected void writeTotalsRow(String label, String reimbursement, String distance) throws IOException {

	}

	protected void writeSumRow(String label, double reimbursement, double distance) {

	}

	protected abstract void writeNote(String note) throws IOException;

	/**
	 * The name combines the current time in milliseconds with the subclass extension, for example
	 * "trips_<millis>.html".
	 */
	private File createCacheFile() {
		return new File(context.getCacheDir(), "trips_" + System.currentTimeMillis() + fileExtension());
	}

	/**
	 * Reads rows from the cursor's current position onward and leaves closing the cursor to the
	 * caller. An empty cursor still produces the headings, a totals row of zero and the footer
	 * note.
	 */
	public ExportResult exportTrips(Cursor cursor) throws IOException {
		FileOutputStream out = null;
		File file = createCacheFile();
		try {
			// Append is false, so an existing file with the same name is overwritten.
			out = new FileOutputStream(file, false);
			startExport(out);

			// Both sums are in the stored distance units, and they are converted to display units
			// only when the totals are written.
			double sum = 0;
			double reimbursedSum = 0;
			// unit 1000 selects the metric headlines, anything else the imperial ones
			writeHeader(context.getString(R.string.exporter_headline_departure_date),
					context.getString(R.string.exporter_headline_arrival_date),
					preferences.getUnit() != 1000 ?
							context.getString(R.string.exporter_headline_driven_imperial) :
							context.getString(R.string.exporter_headline_driven_metric),
					preferences.getUnit() != 1000 ?
							context.getString(R.string.exporter_headline_average_accuracy_imperial) :
							context.getString(R.string.exporter_headline_average_accuracy_metric),
					context.getString(R.string.exporter_headline_reimbursement),
					context.getString(R.string.exporter_headline_departure_address),
					context.getString(R.string.exporter_headline_departure_position),
					context.getString(R.string.exporter_headline_destination_address),
					context.getString(R.string.exporter_headline_destination_position),
					preferences.getUnit() != 1000 ?
							context.getString(R.string.exporter_headline_odometer_departure_imperial) :
							context.getString(R.string.exporter_headline_odometer_departure_metric),
					preferences.getUnit() != 1000 ?
							context.getString(R.string.exporter_headline_odometer_arrival_imperial) :
							context.getString(R.string.exporter_headline_odometer_arrival_metric),
					context.getString(R.string.exporter_headline_note),
					context.getString(R.string.exporter_headline_category));
			while (cursor.moveToNext()) {
				Trip trip = Trip.fromCursor(cursor);
				// The distance total counts every trip, including those left out of reimbursedSum.
				sum += trip.getDistance();
				// A private trip that gets no reimbursement adds nothing to the total reimbursement.
				if (!(TripPurpose.PRIVATE.name().equals(trip.getCategory()) && preferences.isReimbursementForPrivateTrip())) {
					reimbursedSum += trip.getDistance();
				}
				// Inside the row, a private trip has its reimbursement cleared under the same
				// condition that leaves it out of reimbursedSum.
				if (rawNumbers) {
					double reimbursement = LocationFormat.calculateReimbursement(context, trip.getDistance());
					if (TripPurpose.PRIVATE.name().equals(trip.getCategory()) && preferences.isReimbursementForPrivateTrip()) {
						// The amount becomes 0 in the typed row, where the string row below uses
						// "".
						reimbursement = 0;
					}
					writeDetailedTripRow(trip.getStartDate(), trip.getEndDate(),
							LocationFormat.toDistanceUnits(trip.getDistance(), preferences.getUnit()),
							LocationFormat.toDisplayDistance(context, trip.getAverageAccuracy()),
							reimbursement,
							trip.getStartAddress() != null ? trip.getStartAddress() : "",
							LocationFormat.formatCoordinates(trip.getStartLatitude(), trip.getStartLongitude()),
							trip.getDestinationAddress() != null ? trip.getDestinationAddress() : "",
							LocationFormat.formatCoordinates(trip.getDestinationLatitude(), trip.getDestinationLongitude()),
							trip.getOdometerStart() != null ? LocationFormat.toDistanceUnits(trip.getOdometerStart(), preferences.getUnit()) : null,
							trip.getOdometerEnd() != null ? LocationFormat.toDistanceUnits(trip.getOdometerEnd(), preferences.getUnit()) : null,
							trip.getNote(), TripPurpose.BUSINESS.name().equals(trip.getCategory()) ?
									context.getString(R.string.business_trip) :
									context.getString(R.string.private_trip));
				} else {
					// The per-row amount is formatted from that trip's distance alone.
					String reimbursement = LocationFormat.formatReimbursement(context, trip.getDistance());
					if (TripPurpose.PRIVATE.name().equals(trip.getCategory()) && preferences.isReimbursementForPrivateTrip()) {
						reimbursement = "";
					}
					writeTripRow(LocationFormat.formatDateTime(trip.getStartDate()),
							LocationFormat.formatDateTime(trip.getEndDate()),
							LocationFormat.formatDistanceValue(trip.getDistance(), preferences.getUnit()),
							LocationFormat.formatDistanceDisplay(context, trip.getAverageAccuracy()),
							reimbursement,
							trip.getStartAddress() != null ? trip.getStartAddress() : "",
							LocationFormat.formatCoordinates(trip.getStartLatitude(), trip.getStartLongitude()),
							trip.getDestinationAddress() != null ? trip.getDestinationAddress() : "",
							LocationFormat.formatCoordinates(trip.getDestinationLatitude(), trip.getDestinationLongitude()),
							trip.getOdometerStart() != null ? LocationFormat.formatDistanceValue(trip.getOdometerStart(), preferences.getUnit()) : "",
							trip.getOdometerEnd() != null ? LocationFormat.formatDistanceValue(trip.getOdometerEnd(), preferences.getUnit()) : "",
							trip.getNote(), TripPurpose.BUSINESS.name().equals(trip.getCategory()) ?
									context.getString(R.string.business_trip) :
									context.getString(R.string.private_trip));
				}
			}
			// Computed once from the summed distance of the reimbursed trips, not added up from the
			// per-row values.
			double totalReimbursement = LocationFormat.calculateReimbursement(context, reimbursedSum);
			// The totals row goes through the same path, typed or string, as the trip rows.
			if (rawNumbers) {
				writeSumRow(context.getString(R.string.sum), totalReimbursement,
						LocationFormat.toDistanceUnits(sum, preferences.getUnit()));
			} else {
				writeTotalsRow(context.getString(R.string.sum), LocationFormat.formatDecimal(totalReimbursement),
						LocationFormat.formatDistanceValue(sum, preferences.getUnit()));
			}
			// The footer note holds the localized "generated" text with the current time, and it
			// is written after the totals.
			writeNote(context.getString(R.string.exporter_footer_generted,
					LocationFormat.formatDateTime(new Date())));
			// finishExport must run before the stream is closed, because a subclass such as
			// HtmlExporter writes all its output here.
			finishExport();
			// The result is built only after finishExport succeeds; an IOException from any step
			// reaches the caller instead.
			return new ExportResult(file, mimeType());
		} finally {
			// Closing here releases the file after both success and failure, and a failure to
			// close is ignored so it does not replace the result or an earlier exception.
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
	}

	/**
	 * Pairs the written cache file with the MIME type of the exporter that wrote it, so the caller
	 * can share or open the file.
	 */
	public static class ExportResult {
		private final File file;
		private final String mimeType;

		public ExportResult(File file, String mimeType) {
			this.file = file;
			this.mimeType = mimeType;
		}

		public File getFile() {
			return file;
		}

		public String getMimeType() {
			return mimeType;
		}
	}
}
