/*
 * Robolectric tests for the older BLE meter screen, BleDatilsActivity, with its readings page and
 * its password-gated parameter page, each test run against a MeterStandIn. open() mimics the
 * hand-off from the device picker: it first tears down any previous screen, sets up BleManager,
 * stores the device in app.config and builds the activity. Tests wait with until() on the screen
 * text or on the frames the meter received (meter.received), so the order of the handshake,
 * polling and parameter frames can be checked. leave() runs both from open() and after each test,
 * and nulls the field before destroying, so a screen is destroyed only once.
 */
package com.pelsanix.snr.ble;

import static com.pelsanix.snr.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.clj.fastble.data.BleDevice;
import com.pelsanix.snr.AppDriver;
import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.ui.activity.ble.BleDatilsActivity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo1Activity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo2Activity;
import com.pelsanix.snr1.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.ble.FileLogger;
import bluetooth.BleManager;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import meter.MeterStandIn;
import model.DeviceInfo;

/**
 * The older BLE meter screen (BleDatilsActivity with its readings and parameter pages) on the
 * meter stand-in. A tall screen keeps every row of the short lists laid out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class OldBleScreenTest {
    private final CApplication app = (CApplication) AppDriver.phoneReady();
    /**
     * Holds only the screen opened last. Null when nothing is open, or after a test has destroyed
     * its screen itself.
     */
    private ActivityController<BleDatilsActivity> screen;

    /** Opens the screen on device as BleMainActivity hands it on (manager set up, app.config). */
    private BleDatilsActivity open(BluetoothDevice device) {
        // Calling leave() first lets one test open twice: the earlier screen is destroyed and its
        // delayed writes run out before the next connect.
        leave();
        BleManager.getInstance().init(app);
        BleManager.getInstance().setReConnectCount(0, 0);
        // The screen reads its device from app.config instead of its intent, so this must be set
        // before the activity is built.
        app.config = new DeviceInfo(false, device.getAddress(), device.getName(), new BleDevice(device));
        screen = Robolectric.buildActivity(BleDatilsActivity.class).setup();
        return screen.get();
    }

    /** Closes the open screen and lets its last delayed writes fail, so no later test gets them. */
    @After
    public void leave() {
        // The field is cleared before destroy(), so a leave() that runs during or after the
        // teardown finds nothing left to destroy.
        if (screen != null) {
            ActivityController<BleDatilsActivity> open = screen;
            screen = null;
            open.destroy();
        }
        AppDriver.settle(500);
    }

    private static boolean shows(Activity a, String text) {
        // Matches a substring of the text AppDriver gathers from the whole screen, so a text
        // followed by "\n" can check that a title's value is on the line right after it.
        return AppDriver.screenText(a).contains(text);
    }

    /**
     * Depth-first search that returns the first TextView, in child order, whose text equals text
     * exactly. Returns null if none matches.
     */
    private static View findText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        // The instanceof check sits in the loop condition, so a leaf view ends the loop without a
        // cast.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = findText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void unlock(BleDatilsActivity a, String password) {
        // btn_param opens the password entry, and its fields must exist before they are filled.
        AppDriver.click(a, R.id.btn_param);
        ((EditText) a.findViewById(R.id.edit_pwd)).setText(password);
        AppDriver.click(a, R.id.btn_pwd_sure);
    }

    @Test
    public void picksModelReadsValuesEditsParameterAndSaysOff() {
        // A Q53B meter opens with a model picker dialog, which the test answers with its first
        // entry.
        MeterStandIn meter = new MeterStandIn("EM1234", "00:11:22:33:44:55", "Q53B", "1234", "Q53B1031");
        meter.setWord(MeterStandIn.BYTE_ORDER, 0);
        meter.setWord(116, 1);
        meter.setWord(117, 2);
        meter.setWord(118, 1);
        meter.setFloat(100, 12.5f);
        meter.setInt32(108, 1234);
        meter.setInt32(110, 500);
        meter.setInt32(140, 25000);
        BleDatilsActivity a = open(meter.device());
        // The picker is an AlertDialog whose list may not exist yet, so the wait requires both.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(a.getString(R.string.llv), ((TextView) a.findViewById(R.id.tv_title)).getText().toString());
        // The handshake order: "EM?", the id "EM1234", then one register read frame before
        // anything else.
        assertEquals(Arrays.asList("EM?", "EM1234", "01 04 00 CC 00 01 F1 F5"), meter.received.subList(0, 3));
        // 1234 in 108 and 500 in 110 are expected to appear together as 1234.500.
        until(() -> shows(a, "12.500m3/h") && shows(a, "1234.500m3"));

        unlock(a, "0000");
        String range = a.getString(R.string.txt_lllc);
        until(() -> shows(a, a.getString(R.string.txt_clfx)));
        // 25000 in the int32 at 140, at a scale of 10000, shows as 2.5 on the line after the
        // title.
        assertTrue(shows(a, range + "\n2.5\n"));
        View row = findText(a.getWindow().getDecorView(), range);
        // Climbs from the title text up to the row container with id linear, the view that has the
        // click handler.
        while (row.getId() != R.id.linear) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Consumes the start recorded by the row click, which carries the item for the editor.
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        ActivityController<BleUpdateInfo1Activity> edit = Robolectric.buildActivity(BleUpdateInfo1Activity.class, asked.intent).setup();
        BleUpdateInfo1Activity editor = edit.get();
        ((EditText) editor.findViewById(R.id.edit_content)).setText("3.75");
        AppDriver.click(editor, R.id.btn_sure);
        until(editor::isFinishing);
        assertEquals(editor.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // 3.75 times 10000 gives 37500.
        assertEquals(37500, meter.int32(140));
        shadowOf(a).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        edit.destroy();
        AppDriver.settle(100);
        assertTrue(shows(a, range + "\n3.75\n"));

        // The full pause, stop and destroy sequence is run here, and the field is cleared, so
        // @After will not destroy the screen a second time.
        screen.pause().stop().destroy();
        screen = null;
        // Gives the shutdown time to send "EMOFF" and disconnect before the two checks.
        AppDriver.settle(500);
        assertEquals("EMOFF", meter.received.get(meter.received.size() - 1));
        assertFalse(BleManager.getInstance().isConnected(app.config.bleDevice));
    }

    /** Unlocking (7) pauses the readings poll, acknowledged by 8; the parameters read, 9 resumes it. */
    @Test
    public void unlockPausesPollingWhichResumesAfterParametersEvery30s() {
        // Word 117 is set to 2, so the readings screen opens without a model picker and the test
        // can wait on its jlj label.
        MeterStandIn meter = AppDriver.flowMeterNearby();
        meter.setWord(116, 1);
        meter.setWord(117, 2);
        meter.setFloat(100, 12.5f);
        BleDatilsActivity a = open(meter.device());
        until(() -> shows(a, a.getString(R.string.jlj)));
        // The poll time is marked just before unlocking, so the wait further down can be measured
        // against it.
        long firstPoll = System.currentTimeMillis();
        unlock(a, "0000");
        // The new reading can only appear once polling resumes after the parameters.
        meter.setFloat(100, 20f);
        until(() -> shows(a, a.getString(R.string.txt_clfx)));
        // Between the last reading (114) and the first parameter (201) only the poll in flight.
        int readings = meter.received.indexOf("01 04 00 71 00 02 21 D0");
        // At most two frames lie between the last readings frame and the first parameter frame, so
        // polling stopped as soon as the list read began.
        assertTrue(meter.received.indexOf("01 04 00 C8 00 01 B0 34") - readings <= 2);
        until(() -> shows(a, "20.000m3/h"));
        // The updated reading appears more than 29 s after the first poll, so polling resumed on
        // its 30 s period and not sooner.
        assertTrue(System.currentTimeMillis() - firstPoll > 29000);
        AppDriver.click(a, R.id.tv_done);
        // At the user level the export is refused.
        assertEquals(a.getString(R.string.no_perssion), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void closesWhenConnectionFailsOrMeterRefusesHandshake() {
        BluetoothDevice away = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:55:44:33:22:11");
        // Every connect attempt to this device reports a disconnect with a failure status at once,
        // so the screen never gets connected.
        shadowOf(away).setGattConnectionInterceptor(g -> shadowOf(g).getGattCallback()
                .onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        BleDatilsActivity a = open(away);
        until(a::isFinishing);
        assertEquals(a.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());

        MeterStandIn meter = AppDriver.flowMeterNearby();
        // The meter answers its id with something other than "EMON".
        meter.answersEmOn = false;
        BleDatilsActivity b = open(meter.device());
        until(b::isFinishing);
        assertEquals(b.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        // The id is sent three times before the screen gives up, and nothing follows.
        assertEquals(Arrays.asList("EM?", "EM1234", "EM1234", "EM1234"), meter.received);
    }

    @Test
    public void superPasswordExportsParameters() throws Exception {
        MeterStandIn meter = AppDriver.flowMeterNearby();
        meter.setInt32(140, 25000);
        BleDatilsActivity a = open(meter.device());
        until(() -> shows(a, a.getString(R.string.jlj)));
        // A wrong password shows error_pwd and keeps the entry open, so the field can be retyped
        // directly.
        unlock(a, "1111");
        assertEquals(a.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
        ((EditText) a.findViewById(R.id.edit_pwd)).setText("9999");
        AppDriver.click(a, R.id.btn_pwd_sure);
        String range = a.getString(R.string.txt_lllc);
        until(() -> shows(a, range));
        // The export runs once the first row is shown, and the check below looks only for that
        // row's line.
        AppDriver.click(a, R.id.tv_done);
        String path = FileLogger.getFilePath();
        assertEquals(a.getString(R.string.txt_file_hint, path), ShadowToast.getTextOfLatestToast());
        String file = new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
        // The file line for a row is "title : value", with 25000 at scale 10000 shown as 2.5.
        assertTrue(file.contains(range + " : 2.5\n"));

        // 264, the factory reset, is read last; picking it resets the stored password and byte order.
        View row = findText(a.getWindow().getDecorView(), range);
        // Climbs to the RecyclerView that holds the rows, so that list can be scrolled.
        while (!(row instanceof RecyclerView)) {
            row = (View) row.getParent();
        }
        RecyclerView list = (RecyclerView) row;
        String reset = a.getString(R.string.txt_hfccsz);
        // The RecyclerView lays out only the rows near the scroll position, so each retry scrolls
        // to the current last row until the reset row, read last, is laid out.
        until(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return findText(list, reset) != null;
        });
        // A non-default password is set just before the reset, so the assertion on "0000" shows
        // that the reset itself wrote it.
        app.appHelper.setPassword("4321");
        row = findText(list, reset);
        while (row.getId() != R.id.linear) {
            row = (View) row.getParent();
        }
        row.performClick();
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        BleUpdateInfo2Activity editor = Robolectric.buildActivity(BleUpdateInfo2Activity.class, asked.intent).setup().get();
        ((RecyclerView) editor.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        AppDriver.click(editor, R.id.btn_sure);
        until(editor::isFinishing);
        shadowOf(a).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals("0000", app.appHelper.getPassword());
        assertEquals(1, app.appHelper.getByteOrder());
    }

    public static class RefreshListener {
        /**
         * Refresh codes in the order they were posted.
         */
        final List<Integer> refreshes = new ArrayList<>();

        /**
         * MAIN_ORDERED queues delivery on the main looper instead of running it inside post().
         */
        @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
        public void onEvent(BusEvent<?> e) {
            // Only codes 12 and 13 are recorded, so other bus traffic from the screen does not
            // disturb the expected list.
            if (e.getCode() == 12 || e.getCode() == 13) {
                refreshes.add(e.getCode());
            }
        }
    }

    /** Refresh posts 12 on the readings page and 13 on the parameter page, however it was reached. */
    @Test
    public void buttonsAndRefreshFollowTheShownPageAfterSwipes() {
        BleDatilsActivity a = open(AppDriver.flowMeterNearby().device());
        RefreshListener listener = new RefreshListener();
        List<Integer> refreshes = listener.refreshes;
        // Registered only after open(), so events posted while the screen starts up are not
        // recorded.
        EventBus.getDefault().register(listener);
        ViewPager pager = a.findViewById(R.id.viewpager);
        AppDriver.click(a, R.id.tv_refresh);
        // Switches the page directly, not with the page buttons, so the refresh must follow the
        // shown page.
        pager.setCurrentItem(1);
        assertEquals(View.VISIBLE, a.findViewById(R.id.tv_done).getVisibility());
        AppDriver.click(a, R.id.tv_refresh);
        // btn_look brings the pager back to the readings page, checked next.
        AppDriver.click(a, R.id.btn_look);
        assertEquals(0, pager.getCurrentItem());
        AppDriver.click(a, R.id.tv_refresh);
        // Unregistered before the assertion, so later posts cannot change the list.
        EventBus.getDefault().unregister(listener);
        // Readings, then parameters, then readings again: one code for each refresh tap, matching
        // the page shown at the time.
        assertEquals(Arrays.asList(12, 13, 12), refreshes);
    }

    /** A polling round reads 114 too, and each fraction lands once on its own total. */
    @Test
    public void pollingRoundKeepsReverseTotalAndNet() {
        MeterStandIn meter = AppDriver.flowMeterNearby();
        meter.setWord(118, 1);
        // The expected totals match 40 + 500/1000 = 40.500 (registers 112 and 114) and (100 +
        // 250/1000) − 40.500 = 59.750 (registers 108 and 110).
        meter.setInt32(108, 100);
        meter.setInt32(110, 250);
        meter.setInt32(112, 40);
        meter.setInt32(114, 500);
        BleDatilsActivity a = open(meter.device());
        String read114 = "01 04 00 71 00 02 21 D0";
        // lastIndexOf is greater than indexOf only after the 114 read has been sent at least
        // twice, so a whole polling round has run before the totals are checked.
        until(() -> meter.received.lastIndexOf(read114) > meter.received.indexOf(read114));
        until(() -> shows(a, "40.500m3") && shows(a, "59.750m3"));
    }

    /** The first and the last parameter read, lost once each, are sent again. */
    @Test
    public void lostFirstAndLastParameterReadsAreSentAgain() {
        MeterStandIn meter = new MeterStandIn("EM1234", "00:11:22:33:44:55", "Q53F", "1234", "Q53B1031") {
            private final Set<Integer> lost = new HashSet<>();

            @Override
            public byte[] answer(byte[] frame) {
                byte[] reply = super.answer(frame);
                // Only 8-byte frames with function byte 4 are reads. Their register is the
                // big-endian address in bytes 2 and 3 plus one. Every other frame gets 0.
                int register = frame.length == 8 && frame[1] == 4 ? ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) + 1 : 0;
                // Set.add returns true only the first time, so registers 201 and 178 each go
                // unanswered once and are answered normally after that.
                return (register == 201 || register == 178) && lost.add(register) ? null : reply;
            }
        };
        BleDatilsActivity a = open(meter.device());
        until(() -> shows(a, a.getString(R.string.jlj)));
        unlock(a, "0000");
        until(() -> shows(a, a.getString(R.string.txt_clfx)));
        // The language row, which comes from the first parameter read, is present, so the lost
        // read was sent again.
        assertTrue(shows(a, a.getString(R.string.txt_yy)));
    }

    /** Leaving within the two seconds between unlocking and the parameter read is quiet. */
    @Test
    public void leavingRightAfterUnlockReadsNoParameters() {
        MeterStandIn meter = AppDriver.flowMeterNearby();
        BleDatilsActivity a = open(meter.device());
        until(() -> shows(a, a.getString(R.string.jlj)));
        unlock(a, "0000");
        // Leaves 200 ms after unlocking, inside the two-second delay before the first parameter
        // read.
        AppDriver.settle(200);
        leave();
        // Waits past the delay, so a parameter read that was not dropped would have been sent by
        // now.
        AppDriver.settle(2500);
        // The register 201 read frame never reaches the meter.
        assertFalse(meter.received.contains("01 04 00 C8 00 01 B0 34"));
    }
}
