/*
 * Formats a double for display with a fixed decimal count, building the pattern from that count: 2
 * gives "%.2f", and 0 turns 2.7 into "3".
 */
package app.ble;

import java.util.Locale;

/**
 * Formats numbers for display with a fixed number of decimals.
 */
public class NumberFormatter {

    /**
     * Exactly decimals places, rounded half up, with '.' as separator and no grouping whatever
     * the device locale: format(1.5, 2) gives "1.50".
     */
    public static String format(double value, int decimals) {
        return String.format(Locale.US, "%." + decimals + "f", value);
    }
}
