package eu.ralnevia.apps.android.mlb.a;

import java.io.Serializable;

/**
 * Represents a summary object for a trip.
 */
public final class TripSummary implements Serializable {

	/**
	 * Every field is boxed and starts null. A getter returns null for any value never set, so
	 * unboxing without a check can throw.
	 */
	private Double averageSpeed;

	/**
	 * Accuracy is a Float, unlike the Double fields, matching the float accuracy kept by Trip.
	 */
	private Float averageAccuracy;

	private Double maxSpeed;

	private Double totalCost;

	private Double totalDistance;

	private Double totalDuration;

	private Double totalFuel;

	private String label;

	public Double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(Double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public void setAverageAccuracy(Float averageAccuracy) {
		this.averageAccuracy = averageAccuracy;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Double getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(Double totalDuration) {
		this.totalDuration = totalDuration;
	}

	public Double getTotalCost() {
		return totalCost;
	}

	public void setTotalCost(Double totalCost) {
		this.totalCost = totalCost;
	}

	public Double getTotalFuel() {
		return totalFuel;
	}

	public void setTotalFuel(Double totalFuel) {
		this.totalFuel = totalFuel;
	}

	public String getLabel() {
		return label;
	}

	public void setMaxSpeed(Double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public Double getMaxSpeed() {
		return maxSpeed;
	}

	public void setAverageSpeed(Double averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public Double getAverageSpeed() {
		return averageSpeed;
	}

	public Float getAverageAccuracy() {
		return averageAccuracy;
	}
}
