/*
 * The two sort directions, ascending and descending, as plain constants.
 */
package eu.ralnevia.apps.android.mlb.a;

public enum SortOrder {
	ASC, DESC
}
