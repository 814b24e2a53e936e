/*
 * Static helpers that stand in for the phone and the user around the app under Robolectric.
 * phoneReady sets the shadows the Bluetooth paths need, and flowMeterNearby advertises a
 * MeterStandIn. start and next build screens through ActivityController and record each one in
 * OPEN, a list shared by every caller, so a test that starts screens here must end with closeAll.
 * click, settle and until drive the paused main looper, and screenText walks the window's view
 * tree to read what is shown.
 */
package com.pelsanix.snr;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import meter.MeterStandIn;

/** Plays the user and the phone around the app in tests and in the start command. */
public final class AppDriver {
    private AppDriver() {
    }

    /** Permissions granted, Bluetooth on and LE supported, as on a phone that is ready. */
    public static Application phoneReady() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // The default adapter's shadow is switched on here; a test that wants Bluetooth off sets
        // it back after this call, as BleFlowTest does.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** A flow meter "EM1234" near the phone, advertising over BLE. */
    public static MeterStandIn flowMeterNearby() {
        MeterStandIn meter = new MeterStandIn("EM1234", "00:11:22:33:44:55", "Q53F", "1234", "Q53B1031");
        meter.advertise();
        return meter;
    }

    /** Runs the main thread for a while, letting delayed work and other threads' posts happen. */
    public static void settle(long millis) {
        // Each pass advances the looper's clock 50 ms and then sleeps 10 ms of wall time, so work
        // posted from other threads can arrive between passes. The do-while runs at least once,
        // even for 0. settle(1000) makes at most 100 passes, so the looper's clock moves on at
        // least 1 s and at most about 5 s.
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, while the loop
                // runs on to its end time.
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Runs the main thread, time passing, until done holds; fails after a minute. */
    public static void until(BooleanSupplier done) {
        // The condition is checked before each settle(30), so a condition that already holds
        // returns at once without running the looper. The minute is wall time, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            settle(30);
        }
    }

    /** Every screen started through start or next, to be ended by closeAll. */
    public static final List<ActivityController<?>> OPEN = new ArrayList<>();

    /** Starts a screen as Android would. */
    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the screen through create, start and resume and makes it visible; the
        // controller is kept in OPEN so close can finish the lifecycle later.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        OPEN.add(controller);
        return controller.get();
    }

    /** Starts, as Android would, the activity that from asked for last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // getNextStartedActivity takes the intent off the shadow's queue, so a second next for the
        // same start fails. A null intent is checked before getComponent and reported as "but
        // null".
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) {
            throw new AssertionError(type.getSimpleName() + " was not started, but " + intent);
        }
        return start(type, intent);
    }

    /** Ends a screen started here, as Android would. */
    public static void close(Activity activity) {
        for (ActivityController<?> controller : OPEN) {
            // The isDestroyed check keeps a screen that close already ended from being paused and
            // destroyed again when closeAll reaches it.
            if (controller.get() == activity && !activity.isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
    }

    /** Ends every screen started here, last first, so none stays on the process-wide event bus. */
    public static void closeAll() {
        // Walking from the end ends the newest screen first. close leaves OPEN untouched, so the
        // list is cleared only after the loop.
        for (int i = OPEN.size() - 1; i >= 0; i--) {
            close(OPEN.get(i).get());
        }
        OPEN.clear();
    }

    /**
     * performClick is followed by idle(), which runs only what is due now on the main looper;
     * delayed posts wait for settle or until.
     */
    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown on the activity's screen, one a line. */
    public static String screenText(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    /**
     * Depth-first in child order. A view that is not VISIBLE cuts off its whole subtree, and empty
     * TextViews add no line.
     */
    private static void collect(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
