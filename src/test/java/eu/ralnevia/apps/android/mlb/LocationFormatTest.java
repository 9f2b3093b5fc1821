/*
 * Pins down LocationFormat's rounding and unit handling: coordinates as degrees, minutes and
 * seconds with hemisphere letters, and distances converted and formatted under the unit codes 1000
 * and 1001.
 */
package eu.ralnevia.apps.android.mlb;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationFormatTest {

    @Test
    public void coordinatesCarryRoundedSecondsAndShowTheHemisphere() {
        // 48.8584 gives 0.8584 × 60 = 51.504 minutes and 0.504 × 60 ≈ 30 seconds; negative values
        // switch to S and W.
        assertEquals("48°51'30\"N 2°17'40\"E", LocationFormat.formatCoordinates(48.8584, 2.2945));
        assertEquals("48°12'0\"N 11°36'0\"E", LocationFormat.formatCoordinates(48.2, 11.6));
        assertEquals("33°52'0\"S 151°13'0\"W", LocationFormat.formatCoordinates(-33.8667, -151.2167));
        // 0.99999 degrees is 59 minutes and 59.96 seconds, which rounds to 60 and must carry up to
        // 1°0'0".
        assertEquals("1°0'0\"N 0°0'0\"E", LocationFormat.formatCoordinates(0.99999, 0));
    }

    @Test
    public void distancesConvertBetweenMetresKilometresAndMiles() {
        // 1234 m gives 1.234, rounded to two decimals; delta 0 demands exactly 1.23.
        assertEquals(1.23, LocationFormat.toDistanceUnits(1234, 1000), 0);
        assertEquals(1.0, LocationFormat.toDistanceUnits(1609.344, 1001), 0);
        assertEquals(12000000, LocationFormat.fromDistanceUnits(12000, 1000), 0);
        assertEquals(1609.34, LocationFormat.fromDistanceUnits(1, 1001), 0);
        assertEquals("999 m", LocationFormat.formatDistanceAutoUnit(999, 1000));
        assertEquals("1.5 km", LocationFormat.formatDistanceAutoUnit(1500, 1000));
        assertEquals("1 mi", LocationFormat.formatDistanceAutoUnit(1609.344, 1001));
    }
}
