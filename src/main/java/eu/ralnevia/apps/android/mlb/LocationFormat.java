/*
 * Converts distances and speeds between metres and the user's chosen unit, and turns them, along
 * with coordinates, addresses, dates and reimbursement amounts, into display strings. Unit codes
 * are ints: 1000 selects kilometres and metres, and every other value is handled as miles and
 * feet, although isImperial matches only 1001. Methods that take a Context look up the unit and
 * reimbursement rate through AppPreferences on each call, and the others take the unit as a
 * parameter. Imperial conversions go through feet, at 3.2808399 feet per metre and 5280 feet per
 * mile, and most numeric results are rounded to hundredths with round2.
 */
package eu.ralnevia.apps.android.mlb;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

public final class LocationFormat {
    /**
     * A shared formatter fixed to exactly two fraction digits by the static block at the end of
     * the class; the per-call formatters below keep the default minimum of zero, so they drop
     * trailing zeros.
     */
    private static final NumberFormat numberFormat = NumberFormat.getNumberInstance();

    /**
     * The result is in feet, not miles, for imperial, and in metres otherwise, rounded to
     * hundredths: 100 m gives 328.08 in imperial and 100.0 otherwise.
     */
    public static double toDisplayDistance(Context context, double meters) {
        if (isImperial(context)) {
            meters *= 3.2808399d;
        }
        return round2(meters);
    }

    public static CharSequence formatSpeed(Context context, float metersPerSecond) {
        StringBuilder sb = new StringBuilder();
        // Multiplies m/s by 2.237 for mph or by 3.6 for km/h, then formats with two fixed
        // decimals: 10 m/s becomes 22.37 mph or 36.00 kph, using the locale's decimal separator.
        if (isImperial(context)) {
            sb.append(formatDecimal(metersPerSecond * 2.237f));
            sb.append(" ");
            sb.append(context.getString(R.string.mph));
        } else {
            sb.append(formatDecimal(metersPerSecond * 3.6f));
            sb.append(" ");
            sb.append(context.getString(R.string.kph));
        }
        return sb.toString();
    }

    public static String formatDecimal(double value) {
        return numberFormat.format(value);
    }

    public static String formatCoordinates(double latitude, double longitude) {
        return formatCoordinate(latitude, true) + " " + formatCoordinate(longitude, false);
    }

    /**
     * Gives the same number as formatDistance without the unit suffix, with up to two decimals and
     * no trailing zeros: 2500 m with unit 1000 prints as 2.5.
     */
    public static String formatDistanceValue(double meters, int unit) {
        double distanceUnits = toDistanceUnits(meters, unit);
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(2);
        return numberInstance.format(distanceUnits);
    }

    // Degrees, minutes and seconds with a hemisphere letter
    private static String formatCoordinate(double coordinate, boolean isLatitude) {
        // Works on the absolute value, and the letter carries the sign, with 0 counting as N or E.
        // Rounded to whole seconds before the split, so 11.6 prints as 11°36'0"E, never 35'60".
        // Example: 48.8584 is 175890.24 seconds, rounded 175890, printed as 48°51'30"N.
        long seconds = Math.round(Math.abs(coordinate) * 3600.0d);
        String dms = (seconds / 3600) + "°" + (seconds % 3600 / 60) + "'" + (seconds % 60) + "\"";
        return isLatitude ? coordinate >= 0.0d ? dms + "N" : dms + "S" : coordinate >= 0.0d ? dms + "E" : dms + "W";
    }

    public static String formatDecimal(float value) {
        return numberFormat.format(value);
    }

    public static String reverseGeocode(Context context, double latitude, double longitude) {
        List<Address> list = null;
        // Any exception from the geocoder is only logged, and the method falls through to return
        // null, as it also does for an empty result or an address with no non-blank lines.
        try {
            list = new Geocoder(context).getFromLocation(latitude, longitude, 1);
        } catch (Exception e) {
            logInfo("Geocoder failed with message: " + e.getMessage());
        }
        if (list != null && list.size() != 0) {
            String address = formatAddress(list.get(0));
            if (!TextUtils.isEmpty(address)) {
                return address;
            }
        }
        return null;
    }

    public static String getProviderName(Context context, String provider) {
        int resId;
        // Provider names are compared case-insensitively: "network" and "gps" get their own
        // labels, null gives null, and any other name gets the generic label.
        if (provider != null && provider.equalsIgnoreCase("network")) {
            resId = R.string.network;
        } else if (provider != null && provider.equalsIgnoreCase("gps")) {
            resId = R.string.satellite;
        } else if (provider == null) {
            return null;
        } else {
            resId = R.string.other;
        }
        return context.getString(resId);
    }

    public static String formatAddress(Address address) {
        StringBuilder sb = new StringBuilder();
        // Lines that are blank after trimming are skipped, and a line separator follows each kept
        // line except the one at the last index; with no lines (maximum index -1) the result is
        // empty.
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            String line = address.getAddressLine(i).trim();
            if (!TextUtils.isEmpty(line)) {
                sb.append(line);
                if (i != address.getMaxAddressLineIndex()) {
                    sb.append(System.getProperty("line.separator"));
                }
            }
        }
        return sb.toString();
    }

    public static String formatDateTime(Date date) {
        // Uses the short date and short time styles of the default locale.
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(date);
    }

    public static void logInfo(String message) {
        Log.i("MLB", message);
    }

    public static void logError(String message, Throwable throwable) {
        Log.e("MLB", message, throwable);
    }

    public static double calculateReimbursement(Context context, double meters) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Multiplies the rate per unit by the distance in units, which toDistanceUnits has already
        // rounded: a rate of 0.30 and 12345 m in kilometres gives 0.30 × 12.35 ≈ 3.705.
        return appPreferences.getReimbursementPerUnit() * toDistanceUnits(meters, appPreferences.getUnit());
    }

    public static boolean isImperial(Context context) {
        // Only code 1001 counts as imperial here, while the methods that take a unit treat any
        // code other than 1000 as miles.
        return AppPreferences.getInstance(context).getUnit() == 1001;
    }

    public static double round2(double value) {
        // Rounds to hundredths with Math.round: 3.14159 becomes 314.159, then 314, then 3.14.
        return Math.round(value * 100.0d) / 100.0d;
    }

    public static CharSequence formatDistance(double meters, int unit) {
        double distanceUnits = toDistanceUnits(meters, unit);
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(2);
        StringBuilder sb = new StringBuilder();
        sb.append(numberInstance.format(distanceUnits));
        // Any unit other than 1000 is labelled as miles.
        sb.append(unit == 1000 ? " km" : " mi");
        return sb.toString();
    }

    public static double fromDistanceUnits(double distance, int unit) {
        // The inverse of toDistanceUnits, giving kilometres times 1000, or miles times 5280 feet
        // divided by 3.2808399: 1 mile gives 1609.344, rounded to 1609.34 metres.
        return round2((unit == 1000 ? distance : distance / 3.2808399d) * (unit == 1000 ? 1000.0d : 5280.0d));
    }

    public static String formatDistanceDisplay(Context context, double meters) {
        return formatDecimal(toDisplayDistance(context, meters));
    }

    public static double toDistanceUnits(double meters, int unit) {
        // Imperial distances go through feet: 1609.344 m is about 5280 ft, which divided by 5280
        // gives 1.0 mi, while 2500 m with unit 1000 gives 2.5 km.
        double converted = unit == 1000 ? meters : meters * 3.2808399d;
        return round2(converted / (unit == 1000 ? 1000.0d : 5280.0d));
    }

    public static String formatDistanceAutoUnit(double meters, int unit) {
        StringBuilder sb;
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(2);
        // Switches to the larger unit at 1000 m or 5280 ft: 999 m prints as 999 m and 1500 m as
        // 1.5 km; in imperial, 500 m prints as 1,640.42 ft and 2000 m as 1.24 mi.
        if (unit == 1000) {
            if (meters >= 1000.0d) {
                sb = new StringBuilder();
                sb.append(numberInstance.format(meters / 1000.0d));
                sb.append(" km");
                return sb.toString();
            }
            sb = new StringBuilder();
            sb.append(numberInstance.format(meters));
            sb.append(" m");
            return sb.toString();
        }
        double feet = meters * 3.2808399d;
        if (feet >= 5280.0d) {
            sb = new StringBuilder();
            sb.append(numberInstance.format(feet / 5280.0d));
            sb.append(" mi");
            return sb.toString();
        }
        sb = new StringBuilder();
        sb.append(numberInstance.format(feet));
        sb.append(" ft");
        return sb.toString();
    }

    public static String formatReimbursement(Context context, double meters) {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        // Computes the same amount as calculateReimbursement, formatted with up to two decimals.
        double reimbursement = appPreferences.getReimbursementPerUnit() * toDistanceUnits(meters, appPreferences.getUnit());
        NumberFormat numberInstance = NumberFormat.getNumberInstance();
        numberInstance.setMaximumFractionDigits(2);
        return numberInstance.format(reimbursement);
    }

    static {
        // Static initializers run in textual order after the field initializer, so the shared
        // formatter is configured before any method can use it.
        numberFormat.setMaximumFractionDigits(2);
        numberFormat.setMinimumFractionDigits(2);
    }
}
