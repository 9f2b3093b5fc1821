package eu.ralnevia.apps.android.mlb.a;

import java.io.Serializable;

/**
 * Represents a summary object for a trip: the latest fix and, while a trip is logged, its start
 * position and distance so far.
 */
public final class TripSummary implements Serializable {

	/**
	 * Every field is boxed and starts null. A getter returns null for any value never set, so
	 * unboxing without a check can throw.
	 */
	private Double startLongitude;

	/**
	 * Speed is a Float, unlike the Double fields, matching the float speed a Location reports.
	 */
	private Float speed;

	private Double startLatitude;

	private Double accuracy;

	private Double latitude;

	private Double longitude;

	private Double distance;

	private String provider;

	public Double getLatitude() {
		return latitude;
	}

	public void setLatitude(Double latitude) {
		this.latitude = latitude;
	}

	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public void setProvider(String provider) {
		this.provider = provider;
	}

	public Double getLongitude() {
		return longitude;
	}

	public void setLongitude(Double longitude) {
		this.longitude = longitude;
	}

	public Double getAccuracy() {
		return accuracy;
	}

	public void setAccuracy(Double accuracy) {
		this.accuracy = accuracy;
	}

	public Double getDistance() {
		return distance;
	}

	public void setDistance(Double distance) {
		this.distance = distance;
	}

	public String getProvider() {
		return provider;
	}

	public void setStartLatitude(Double startLatitude) {
		this.startLatitude = startLatitude;
	}

	public Double getStartLatitude() {
		return startLatitude;
	}

	public void setStartLongitude(Double startLongitude) {
		this.startLongitude = startLongitude;
	}

	public Double getStartLongitude() {
		return startLongitude;
	}

	public Float getSpeed() {
		return speed;
	}
}
