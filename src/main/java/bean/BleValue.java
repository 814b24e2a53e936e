/*
 * Pairs a row key with a new value text and its display decimals.
 */
package bean;

/**
 * A polled value for an existing row of the live readings list, matched to it by key.
 */
public class BleValue {
    public int key;
    public String value;
    public int decimals;

    public BleValue(int key, String value, int decimals) {
        this.key = key;
        this.value = value;
        this.decimals = decimals;
    }

    /**
     * Leaves decimals at 0, the as-received form.
     */
    public BleValue(int key, String value) {
        this(key, value, 0);
    }
}
