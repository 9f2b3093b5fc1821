/*
 * Wraps the app's default SharedPreferences with typed getters and setters for settings such as
 * the distance unit, reimbursement rate, odometer behaviour, log sort order and default trip
 * category. Each construction first deletes a fixed set of stored keys where present, then loads
 * every preference key name from string resources into static fields that all instances share.
 * getInstance builds a new object on every call, so no settings are cached and each read goes
 * straight to SharedPreferences. Writes use apply(), which updates the in-memory values at once
 * and saves to disk asynchronously.
 */
package eu.ralnevia.apps.android.mlb;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import eu.ralnevia.apps.android.mlb.a.SortOrder;
import eu.ralnevia.apps.android.mlb.a.TripPurpose;

public final class AppPreferences {
    /**
     * Key names are static but only the constructor fills them, so they are null until the first
     * AppPreferences is built; each later construction assigns the same resource values again.
     */
    private static String bluetoothDeviceKey;
    private static String confirmOdometerKey;
    private static String defaultTripCategoryKey;
    private static String firstRunKey;
    private static String increasedPrecisionKey;
    private static String latestOdometerKey;
    private static String logSortOrderKey;
    private static String odometerRequestKey;
    private static String prepopulateOdometerKey;
    private static String reimbursementPerUnitKey;
    private static String reimbursementPrivateTripKey;
    private static String reminderFrequencyKey;
    private static String suggestNotesKey;
    private static String unitKey;
    private static String useGpsOnlyKey;
    private static String wasLicensedKey;
    private final SharedPreferences preferences;

    private AppPreferences(Context context) {
        this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Each obsolete key is checked and removed with its own apply(), so a key that is absent
        // causes no write.
        if (this.preferences.contains("lookupAddress")) {
            this.preferences.edit().remove("lookupAddress").apply();
        }
        if (this.preferences.contains("rta_install_date")) {
            this.preferences.edit().remove("rta_install_date").apply();
        }
        if (this.preferences.contains("rta_launch_times")) {
            this.preferences.edit().remove("rta_launch_times").apply();
        }
        if (this.preferences.contains("rta_opt_out")) {
            this.preferences.edit().remove("rta_opt_out").apply();
        }
        if (this.preferences.contains("navigation_drawer_learned")) {
            this.preferences.edit().remove("navigation_drawer_learned").apply();
        }
        if (this.preferences.contains("uniqueInstallId")) {
            this.preferences.edit().remove("uniqueInstallId").apply();
        }
        if (this.preferences.contains("logOnCharge")) {
            this.preferences.edit().remove("logOnCharge").apply();
        }
        // Preference names come from string resources, so the names stored in SharedPreferences
        // are whatever those resources define.
        firstRunKey = context.getString(R.string.key_first_run);
        reminderFrequencyKey = context.getString(R.string.key_reminder_frequency);
        reimbursementPerUnitKey = context.getString(R.string.key_reimbursement_per_unit);
        reimbursementPrivateTripKey = context.getString(R.string.key_reimbursement_for_private_trip);
        confirmOdometerKey = context.getString(R.string.key_confirm_odometer);
        increasedPrecisionKey = context.getString(R.string.key_increased_precision);
        prepopulateOdometerKey = context.getString(R.string.key_prepopulate_odometer);
        odometerRequestKey = context.getString(R.string.key_odometer_request);
        unitKey = context.getString(R.string.key_unit);
        latestOdometerKey = context.getString(R.string.key_latest_odometer_standing);
        suggestNotesKey = context.getString(R.string.key_suggest_notes_by_address);
        logSortOrderKey = context.getString(R.string.key_log_sort_order);
        defaultTripCategoryKey = context.getString(R.string.key_default_trip_category);
        useGpsOnlyKey = context.getString(R.string.key_use_gps_only);
        bluetoothDeviceKey = context.getString(R.string.key_bluetooth_device);
        wasLicensedKey = context.getString(R.string.key_was_licensed);
    }

    /**
     * There is no caching: a new instance, with the key cleanup and key loading above, is created
     * on every call.
     */
    public static AppPreferences getInstance(Context context) {
        return new AppPreferences(context);
    }

    /**
     * Clears the first-run flag so that isFirstRun returns false from then on.
     */
    private void resetFirstRun() {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(firstRunKey, false);
        edit.apply();
    }

    public void setLatestOdometer(double odometer) {
        SharedPreferences.Editor edit = this.preferences.edit();
        // Stored as hundredths in a long, rounded: 12345.678 is stored as 1234568 and read back as
        // 12345.68.
        edit.putLong(latestOdometerKey, Math.round(odometer * 100.0d));
        edit.apply();
    }

    public void setLogSortOrder(SortOrder sortOrder) {
        SharedPreferences.Editor edit = this.preferences.edit();
        // Stored as the enum constant's name, which getLogSortOrder turns back into the constant
        // with valueOf.
        edit.putString(logSortOrderKey, sortOrder.name());
        edit.apply();
    }

    public boolean useGpsOnly() {
        return this.preferences.getBoolean(useGpsOnlyKey, false);
    }

    public int getUnit() {
        // The unit is kept as a string and parsed; with nothing stored it is 1000, which
        // LocationFormat treats as kilometres, while 1001 means imperial. A stored string that is
        // not a number makes parseInt throw NumberFormatException.
        return Integer.parseInt(this.preferences.getString(unitKey, String.valueOf(1000)));
    }

    public boolean isSuggestNotesByAddress() {
        return this.preferences.getBoolean(suggestNotesKey, true);
    }

    public boolean isOdometerRequest() {
        return this.preferences.getBoolean(odometerRequestKey, false);
    }

    public boolean isPrepopulateOdometer() {
        // True only when odometer requests are also enabled; with requests off, the stored flag is
        // ignored.
        return isOdometerRequest() && this.preferences.getBoolean(prepopulateOdometerKey, false);
    }

    public boolean isConfirmOdometer() {
        // Gated on isOdometerRequest in the same way as isPrepopulateOdometer.
        return isOdometerRequest() && this.preferences.getBoolean(confirmOdometerKey, false);
    }

    public float getReimbursementPerUnit() {
        String value = this.preferences.getString(reimbursementPerUnitKey, "0");
        // A setting cleared to an empty string is read as zero; any other non-numeric text still
        // makes parseFloat throw.
        if (TextUtils.isEmpty(value)) {
            value = "0";
        }
        return Float.parseFloat(value);
    }

    public int getReminderFrequency() {
        // Stored as a string like the unit, and defaults to 2000 when unset.
        return Integer.parseInt(this.preferences.getString(reminderFrequencyKey, String.valueOf(2000)));
    }

    public boolean isFirstRun() {
        // The flag is read first and the finally block then writes false, so only a call made
        // while the key is absent or true returns true; every later call, from any instance,
        // returns false.
        try {
            return this.preferences.getBoolean(firstRunKey, true);
        } finally {
            resetFirstRun();
        }
    }

    public double getLatestOdometer() {
        // Reverses the hundredths kept by setLatestOdometer: 1234568 becomes 12345.68, and with
        // nothing stored the result is 0.0.
        return this.preferences.getLong(latestOdometerKey, 0L) / 100.0d;
    }

    public boolean isIncreasedPrecision() {
        return this.preferences.getBoolean(increasedPrecisionKey, false);
    }

    public SortOrder getLogSortOrder() {
        // Defaults to ASC; a stored name that matches no constant makes valueOf throw
        // IllegalArgumentException.
        return SortOrder.valueOf(this.preferences.getString(logSortOrderKey, SortOrder.ASC.name()));
    }

    public TripPurpose getDefaultTripCategory() {
        // Defaults to BUSINESS, the same value the trip table's category column defaults to; an
        // unknown stored name makes valueOf throw.
        return TripPurpose.valueOf(this.preferences.getString(defaultTripCategoryKey, TripPurpose.BUSINESS.name()));
    }

    public boolean isReimbursementForPrivateTrip() {
        return this.preferences.getBoolean(reimbursementPrivateTripKey, false);
    }

    public String getBluetoothDevice() {
        // Returns an empty string, not null, when no device has been stored.
        return this.preferences.getString(bluetoothDeviceKey, "");
    }

    public void markWasLicensed() {
        SharedPreferences.Editor edit = this.preferences.edit();
        edit.putBoolean(wasLicensedKey, true);
        edit.apply();
    }
}
