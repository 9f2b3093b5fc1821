/*
 * Two constants telling a business trip from a private one.
 */
package eu.ralnevia.apps.android.mlb.a;

public enum TripPurpose {
	BUSINESS, PRIVATE
}
