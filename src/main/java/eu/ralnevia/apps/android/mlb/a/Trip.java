/*
 * Holds one trip's start and destination coordinates and addresses, its start and end dates,
 * distance, average accuracy, odometer start, note, category and exported value. Instances come
 * only from three factories: create starts a trip at a position with the start date set to now,
 * fromCursor reads a positioned database row, and copy duplicates another trip field by field.
 * While a trip is logged, addAccuracy and addDistance fold each new reading into the running
 * values. toContentValues writes the fields under the same column names fromCursor reads, and
 * equals and hashCode look only at id, start date and end date.
 */
package eu.ralnevia.apps.android.mlb.a;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;
import java.util.Date;

/**
 * Represents a trip. A trip consists of a start point (location + time) and an end point,
 * distance travelled, an optional note.
 */
public class Trip implements Serializable {

	/**
	 * Null until read from a row's _id column; toContentValues still puts it, and equals treats
	 * two null ids as equal.
	 */
	private Long id;

	private Date startDate;

	private Date endDate;

	private String note;

	private String startAddress;

	private double startLatitude;

	private double startLongitude;

	private String destinationAddress;

	private double destinationLatitude;

	private double destinationLongitude;

	private double distance;

	/**
	 * Float.MIN_VALUE is the smallest positive float and marks that no accuracy has been recorded
	 * yet; addAccuracy checks for it, and the cursor constructor keeps it when the column is
	 * absent or NULL.
	 */
	private float averageAccuracy = Float.MIN_VALUE;

	/**
	 * Stays 0 unless the row read by fromCursor supplies a value.
	 */
	private int exported;

	// Odometer reading at the start of the journey
	private Double odometerStart;

	private String category;

	/**
	 * Only the start position, accuracy, odometer reading and start date are set; the destination
	 * stays at 0.0 and null, distance at 0 and the end date null until the setters fill them.
	 */
	private Trip(double latitude, double longitude, float accuracy, Double odometerStart) {
		startLatitude = latitude;
		startLongitude = longitude;
		averageAccuracy = accuracy;
		this.odometerStart = odometerStart;
		startDate = new Date();
	}

	/**
	 * Each column is read only when the cursor has it and it is not NULL, so a query selecting
	 * fewer columns leaves the rest at their Java defaults (0, 0.0 or null) and averageAccuracy at
	 * its marker.
	 */
	private Trip(Cursor cursor) {
		int colIndex;

		if ((colIndex = cursor.getColumnIndex("note")) != -1 && !cursor.isNull(colIndex)) {
			note = cursor.getString(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("start_address")) != -1
				&& !cursor.isNull(colIndex)) {
			startAddress = cursor.getString(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("start_latitude")) != -1
				&& !cursor.isNull(colIndex)) {
			startLatitude = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("start_longitude")) != -1
				&& !cursor.isNull(colIndex)) {
			startLongitude = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("destination_address")) != -1
				&& !cursor.isNull(colIndex)) {
			destinationAddress = cursor.getString(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("destination_latitude")) != -1
				&& !cursor.isNull(colIndex)) {
			destinationLatitude = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("destination_longitude")) != -1
				&& !cursor.isNull(colIndex)) {
			destinationLongitude = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("distance")) != -1
				&& !cursor.isNull(colIndex)) {
			distance = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("odometer_start")) != -1
				&& !cursor.isNull(colIndex)) {
			odometerStart = cursor.getDouble(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("start_date")) != -1
				&& !cursor.isNull(colIndex)) {
			// Dates are stored as epoch milliseconds, the same long that toContentValues writes
			// with getTime.
			startDate = new Date(cursor.getLong(colIndex));
		}
		if ((colIndex = cursor.getColumnIndex("end_date")) != -1
				&& !cursor.isNull(colIndex)) {
			endDate = new Date(cursor.getLong(colIndex));
		}
		if ((colIndex = cursor.getColumnIndex("average_accuracy")) != -1
				&& !cursor.isNull(colIndex)) {
			averageAccuracy = cursor.getFloat(colIndex);
		}
		if ((colIndex = cursor.getColumnIndex("exported")) != -1
				&& !cursor.isNull(colIndex))
			exported = cursor.getInt(colIndex);
		if ((colIndex = cursor.getColumnIndex("_id")) != -1 && !cursor.isNull(colIndex))
			id = cursor.getLong(colIndex);
		if ((colIndex = cursor.getColumnIndex("category")) != -1 && !cursor.isNull(colIndex))
			category = cursor.getString(colIndex);
	}

	/**
	 * The two trips share the same Date objects, so changing a Date obtained from one trip's
	 * getter also changes the other; the setters only swap references.
	 */
	private Trip(Trip orig) {
		this.id = orig.id;
		this.note = orig.note;
		this.startAddress = orig.startAddress;
		this.startLatitude = orig.startLatitude;
		this.startLongitude = orig.startLongitude;
		this.destinationAddress = orig.destinationAddress;
		this.destinationLatitude = orig.destinationLatitude;
		this.destinationLongitude = orig.destinationLongitude;
		this.distance = orig.distance;
		this.startDate = orig.startDate;
		this.endDate = orig.endDate;
		this.averageAccuracy = orig.averageAccuracy;
		this.exported = orig.exported;
		this.odometerStart = orig.odometerStart;
		this.category = orig.category;
	}

	public static Trip create(double latitude, double longitude, float accuracy,
			Double odometerStart) {
		return new Trip(latitude, longitude, accuracy, odometerStart);
	}

	/**
	 * The cursor must already be moved onto a row; a null cursor, or one before the first or after
	 * the last row, throws IllegalArgumentException instead of failing inside a getter.
	 */
	public static Trip fromCursor(Cursor cursor) {
		if (cursor == null || cursor.isBeforeFirst() || cursor.isAfterLast()) {
			throw new IllegalArgumentException(
					"When building a Trip from a Cursor, the cursor may not be null or unprepared.");
		}
		return new Trip(cursor);
	}

	public static Trip copy(Trip t) {
		if (t == null) {
			throw new IllegalArgumentException("When copying a Trip, the input-value should not be null.");
		}
		return new Trip(t);
	}

	public String getNote() {
		return note;
	}

	public void setStartLatitude(double latitude) {
		startLatitude = latitude;
	}

	/**
	 * Halves the sum of the current average and the new reading, so later readings weigh more than
	 * in a true mean: starting from the marker, 10 gives 10, then 20 gives 15, then 30 gives 22.5
	 * where the plain mean would be 20.
	 */
	public void addAccuracy(float accuracy) {
		if (averageAccuracy != Float.MIN_VALUE) {
			averageAccuracy = (averageAccuracy + accuracy) / 2;
		} else {
			averageAccuracy = accuracy;
		}
	}

	public void setOdometerStart(Double odometerStart) {
		this.odometerStart = odometerStart;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStartAddress() {
		return startAddress;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public void setStartAddress(String address) {
		startAddress = address;
	}

	public void setStartLongitude(double longitude) {
		startLongitude = longitude;
	}

	public double getStartLatitude() {
		return this.startLatitude;
	}

	public void setDestinationLatitude(double latitude) {
		destinationLatitude = latitude;
	}

	public void setDestinationAddress(String address) {
		destinationAddress = address;
	}

	public double getStartLongitude() {
		return this.startLongitude;
	}

	public void setDestinationLongitude(double longitude) {
		destinationLongitude = longitude;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getDestinationAddress() {
		return destinationAddress;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDestinationLatitude() {
		return this.destinationLatitude;
	}

	/**
	 * Adds each segment onto the stored total, which getOdometerEnd builds on.
	 */
	public void addDistance(double distance) {
		this.distance += distance;
	}

	public double getDestinationLongitude() {
		return this.destinationLongitude;
	}

	public double getDistance() {
		return distance;
	}

	public float getAverageAccuracy() {
		return averageAccuracy;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public int getExported() {
		return exported;
	}

	public Double getOdometerStart() {
		return odometerStart;
	}

	/**
	 * Adds the distance to the start reading, so both must use the same unit: a start of 1000.0
	 * and a distance of 12.5 give 1012.5. Without a start reading there is no end reading either.
	 */
	public Double getOdometerEnd() {
		if (odometerStart != null)
			return odometerStart + distance;

		return null;
	}

	public String getCategory() {
		return category;
	}

	/**
	 * Creates a ContentValues object holding the database columns of this trip.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		// Put even when null, which stores NULL under the key.
		values.put("_id", id);
		// A null note is written as an empty string, so a trip saved and read back has "" rather
		// than null.
		values.put("note", note == null ? "" : note);
		values.put("start_address", startAddress);
		values.put("start_latitude", startLatitude);
		values.put("start_longitude", startLongitude);
		values.put("destination_address", destinationAddress);
		values.put("destination_latitude", destinationLatitude);
		values.put("destination_longitude", destinationLongitude);
		values.put("distance", distance);
		// Both dates must be set before this call; getTime on a null date throws
		// NullPointerException.
		values.put("start_date", startDate.getTime());
		values.put("end_date", endDate.getTime());
		values.put("average_accuracy", averageAccuracy);
		values.put("exported", exported);
		// Unlike the category below, a null odometer reading is still put and becomes NULL.
		values.put("odometer_start", odometerStart);
		// Left out when unset, so the column's default purpose applies rather than a NULL.
		if (category != null) {
			values.put("category", category);
		}

		return values;
	}

	/**
	 * Two Trips are considered the same if their id, start date and end date are the same.
	 */
	@Override
	public boolean equals(Object object) {
		if (this == object) {
			return true;
		}
		if (!(object instanceof Trip)) {
			return false;
		}
		Trip other = (Trip) object;
		// A null end date, as on a trip from create before setEndDate, equals only another null
		// end date.
		if (endDate == null) {
			if (other.endDate != null) {
				return false;
			}
		} else {
			if (!endDate.equals(other.endDate)) {
				return false;
			}
		}
		if (id == null) {
			if (other.id != null) {
				return false;
			}
		} else {
			if (!id.equals(other.id)) {
				return false;
			}
		}
		// The start date is compared without a null check, so this trip must have one; a null
		// start date on the other trip simply gives false.
		if (!startDate.equals(other.startDate)) {
			return false;
		}
		return true;
	}

	/**
	 * Consistent with {@link #equals(Object)}.
	 */
	@Override
	public int hashCode() {
		// Mixes id, start date and end date in that order with the prime 31, counting a null as 0,
		// which works out to 961 * idHash + 31 * startHash + endHash; trips that are equal share
		// all three values and so get the same hash.
		final int prime = 31;
		int result = 0;
		int idHash = 0;
		if (id != null) {
			idHash = id.hashCode();
		}
		result = prime * result + idHash;

		result = prime * result + startDate.hashCode();

		int endDateHash = 0;
		if (endDate != null) {
			endDateHash = endDate.hashCode();
		}
		result = prime * result + endDateHash;
		return result;
	}
}
