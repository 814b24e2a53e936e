/*
 * Holds the mutable state of one row in the live readings list; all fields are public and are
 * changed directly.
 */
package bean;

/**
 * A row of the live readings list: a label and value, its units, the key that later polled
 * values are matched by, and how many decimals the value is shown with (0: as received).
 */
public class BleDetailItem {
    public String title;
    public String value;
    public boolean showUnit;
    public boolean showSecondUnit;
    public int unit;
    public int secondUnit;
    public int key;
    public int decimals;

    /**
     * Every other constructor ends here; the arguments are stored as given, without checks.
     */
    public BleDetailItem(String title, String value, boolean showUnit, boolean showSecondUnit, int unit,
                         int secondUnit, int key, int decimals) {
        this.title = title;
        this.value = value;
        this.showUnit = showUnit;
        this.showSecondUnit = showSecondUnit;
        this.unit = unit;
        this.secondUnit = secondUnit;
        this.key = key;
        this.decimals = decimals;
    }

    /**
     * Leaves decimals at 0, so the value is shown as received.
     */
    public BleDetailItem(String title, String value, boolean showUnit, boolean showSecondUnit, int unit,
                         int secondUnit, int key) {
        this(title, value, showUnit, showSecondUnit, unit, secondUnit, key, 0);
    }

    /**
     * A row read from a float-addressed register: it is keyed by its bit index, which the polled
     * values for it carry too.
     */
    public BleDetailItem(String title, String value, boolean showUnit, boolean showSecondUnit, int unit,
                         int secondUnit, float floatKey, int bitIndex) {
        // The row's key becomes bitIndex, the same key its polled values carry, and decimals is 0.
        this(title, value, showUnit, showSecondUnit, unit, secondUnit, bitIndex, 0);
    }
}
