/*
 * Process-wide singleton over its own preferences file, separate from the "app_preferences" file
 * of PreferenceUtils. init must run first, because preferences stays null until then and every
 * getter and setter uses it. Setters use apply, so later getters see the new value at once while
 * the disk write happens in the background. Getters fall back to the defaults when nothing is
 * stored.
 */
package settings;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App-wide settings kept in SharedPreferences: the byte order of register 205, the Bluetooth type,
 * the last device and the user password. The admin and super passwords are fixed.
 * {@link #init(Context)} must run (CApplication.onCreate) before any getter or setter.
 */
public class AppSettings {
    private static final String PREFS_NAME = "app_settings";
    private static final String KEY_BYTE_ORDER = "byte_order";
    private static final String KEY_BLE_TYPE = "ble_type";
    private static final String KEY_DEVICE_ADDRESS = "device_address";
    private static final String KEY_DEVICE_NAME = "device_name";
    private static final String KEY_PASSWORD = "password";

    /**
     * Byte order 1 (CDAB), the value the parameter screens reset to.
     */
    private static final int DEFAULT_BYTE_ORDER = 1;
    /**
     * 1 is BLE 4.0, 0 classic Bluetooth.
     */
    private static final int DEFAULT_BLE_TYPE = 1;
    /**
     * User password until changed; the parameter screens reset it to this value.
     */
    private static final String DEFAULT_PASSWORD = "0000";
    private static final String ADMIN_PASSWORD = "8888";
    private static final String SUPER_PASSWORD = "9999";

    /**
     * Created when the class loads, so getInstance never returns null; init is still needed before
     * use.
     */
    private static final AppSettings instance = new AppSettings();

    private SharedPreferences preferences;

    private AppSettings() {
    }

    public static AppSettings getInstance() {
        return instance;
    }

    public void init(Context context) {
        // Uses the application context, so any context may be passed in.
        preferences = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Byte order of 32-bit values (register 205): 0 DCBA, 1 CDAB, 2 BADC, 3 ABCD, as read by
     * BleDataUtils.appendByOrder.
     */
    public int getByteOrder() {
        // No range check is made: any int that was stored is returned as given.
        return preferences.getInt(KEY_BYTE_ORDER, DEFAULT_BYTE_ORDER);
    }

    public void setByteOrder(int byteOrder) {
        preferences.edit().putInt(KEY_BYTE_ORDER, byteOrder).apply();
    }

    public int getBleType() {
        return preferences.getInt(KEY_BLE_TYPE, DEFAULT_BLE_TYPE);
    }

    public void setBleType(int bleType) {
        preferences.edit().putInt(KEY_BLE_TYPE, bleType).apply();
    }

    /**
     * Address of the last connected device; empty if none.
     */
    public String getDeviceAddress() {
        // Returns "" rather than null, so callers test for emptiness, not null.
        return preferences.getString(KEY_DEVICE_ADDRESS, "");
    }

    public void setDeviceAddress(String address) {
        preferences.edit().putString(KEY_DEVICE_ADDRESS, address).apply();
    }

    public void saveDeviceName(String name) {
        preferences.edit().putString(KEY_DEVICE_NAME, name).apply();
    }

    /**
     * User (basic) password.
     */
    public String getPassword() {
        return preferences.getString(KEY_PASSWORD, DEFAULT_PASSWORD);
    }

    public void setPassword(String password) {
        preferences.edit().putString(KEY_PASSWORD, password).apply();
    }

    /**
     * Admin (advanced) password, fixed.
     */
    public String getAdminPassword() {
        // Not stored in preferences, so setPassword never changes this or the super password.
        return ADMIN_PASSWORD;
    }

    /**
     * Super (developer) password, fixed.
     */
    public String getSuperPassword() {
        return SUPER_PASSWORD;
    }
}
