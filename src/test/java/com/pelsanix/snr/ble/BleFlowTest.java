package com.pelsanix.snr.ble;

import static com.pelsanix.snr.AppDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsanix.snr.AppDriver;
import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.ui.activity.SplashActivity;
import com.pelsanix.snr.ui.activity.ble.BleDatilsNewActivity;
import com.pelsanix.snr.ui.activity.ble.BleMainActivity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo1Activity;
import com.pelsanix.snr1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

import app.ble.BleClient;
import app.ble.BleCommands;
import bluetooth.BleManager;
import meter.MeterStandIn;
import settings.AppSettings;

/**
 * The launcher path as a user takes it, the meter stand-in on the far side: start, search, pick,
 * hand-shake, readings, password, leaving; and the branches these rest on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1600dp")
public class BleFlowTest {
    /**
     * Set again before each test; the tests read its config, appHelper, meterVersion and
     * selectedIndex.
     */
    CApplication app;

    @Before
    public void phone() {
        app = (CApplication) AppDriver.phoneReady();
    }

    @After
    public void leave() {
        // Screens are closed before the wait, so work they post while closing also gets the 400 ms
        // of looper time.
        AppDriver.closeAll();
        // lets the app's pending writes end
        AppDriver.settle(400);
    }

    /**
     * Clicks a view taken directly, such as a row or a dialog button, where AppDriver.click needs
     * an id; then it runs what is due now.
     */
    static void tap(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String s(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The row (list item) whose name is exactly title, or null. */
    static View row(Activity a, String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any text that contains the title, ignoring case, so the
        // equals check below narrows it to an exact match. For example, a search for "EM1234"
        // would also find "EM12345".
        a.getWindow().getDecorView().findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) {
            View parent = (View) v.getParent();
            // A row is the view with id linear, either the text's parent or its grandparent; a
            // text under neither is skipped.
            parent = parent.getId() == R.id.linear ? parent : (View) parent.getParent();
            if (((TextView) v).getText().toString().equals(title) && parent.getId() == R.id.linear) {
                return parent;
            }
        }
        return null;
    }

    static String value(Activity a, String title) {
        // With no such row, row returns null and this throws, which fails the test.
        return ((TextView) row(a, title).findViewById(R.id.tv_content)).getText().toString();
    }

    /** Position of the titled row in its list. */
    static int position(Activity screen, String title) {
        View row = row(screen, title);
        // Only works for a row held directly by a RecyclerView. The position is the adapter index,
        // not the child's place among views on screen.
        return ((RecyclerView) row.getParent()).getChildAdapterPosition(row);
    }

    static BleMainActivity search() {
        BleMainActivity list = AppDriver.start(BleMainActivity.class, null);
        AppDriver.click(list, R.id.btn_search_bluetooth);
        // idleFor moves the looper 11 s on at once, so the timed search ends and its dialog
        // closes, as searchListsOnlyMeters checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        return list;
    }

    /** Searches, checks the meter's row and confirms: the meter screen, connecting. */
    static BleDatilsNewActivity meterScreen(MeterStandIn meter) {
        BleMainActivity list = search();
        tap(row(list, meter.name));
        AppDriver.click(list, R.id.btn_sure);
        // next fails the test unless confirming the checked row started BleDatilsNewActivity.
        return AppDriver.next(list, BleDatilsNewActivity.class);
    }

    /** The meter screen of a flow meter once its readings page has been read through. */
    static BleDatilsNewActivity readyScreen(MeterStandIn meter) {
        BleDatilsNewActivity screen = meterScreen(meter);
        // until gives the connection, hand-shake and reads looper time in 30 ms steps, and fails
        // after a minute of wall time.
        until(() -> row(screen, s(R.string.jlj)) != null);
        return screen;
    }

    static void password(BleDatilsNewActivity screen, String pwd) {
        // Opens the password box, fills edit_pwd and confirms; the result is read from toasts or
        // from the rows that follow.
        AppDriver.click(screen, R.id.btn_param);
        ((EditText) screen.findViewById(R.id.edit_pwd)).setText(pwd);
        AppDriver.click(screen, R.id.btn_pwd_sure);
    }

    static MeterStandIn flowMeter() {
        MeterStandIn meter = AppDriver.flowMeterNearby();
        // Register 100 feeds the txtssll row, as the refresh test shows by changing it; 12.5 shows
        // as "12.500m3/h".
        meter.setFloat(100, 12.5f);
        meter.setFloat(102, 1.5f);
        meter.setWord(116, 1);
        meter.setWord(117, 2);
        meter.setInt32(140, 123456);
        return meter;
    }

    @Test
    public void appStartOpensDeviceList() {
        // The splash must finish once it has started the list; appHelper must already be set by
        // the application.
        SplashActivity splash = AppDriver.start(SplashActivity.class, null);
        BleMainActivity list = AppDriver.next(splash, BleMainActivity.class);
        assertTrue(splash.isFinishing());
        assertEquals(s(R.string.txt_choose) + " BLE", text(list, R.id.tv_title));
        assertNotNull(app.appHelper);
    }

    @Test
    public void searchListsOnlyMeters() {
        MeterStandIn meter = AppDriver.flowMeterNearby();
        new MeterStandIn("Phone", "00:11:22:33:44:66", "Q53F", "1", "Q53B1031").advertise();
        BleMainActivity list = AppDriver.start(BleMainActivity.class, null);
        AppDriver.click(list, R.id.btn_search_bluetooth);
        // The search dialog is up right after the click and gone once 11 s of looper time have
        // passed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, list.findViewById(R.id.relative).getVisibility());
        assertNotNull(row(list, "EM1234"));
        assertTrue(AppDriver.screenText(list).contains(meter.address));
        assertNull(row(list, "Phone"));
    }

    @Test
    public void bluetoothOffAsksToTurnItOnThenSearchFindsNothing() {
        // With Bluetooth off, search asks the system to turn it on (ACTION_REQUEST_ENABLE, request
        // code 9); a cancelled answer must open no dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleMainActivity list = AppDriver.start(BleMainActivity.class, null);
        AppDriver.click(list, R.id.btn_search_bluetooth);
        ShadowActivity.IntentForResult ask = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());
        assertEquals(9, ask.requestCode);
        shadowOf(list).receiveResult(ask.intent, Activity.RESULT_CANCELED, null);
        assertNull(ShadowDialog.getLatestDialog());

        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(list).receiveResult(ask.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowToast.showedToast(s(R.string.ble_open_success)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        assertTrue(ShadowToast.showedToast(s(R.string.hint_no_bluetooth)));
        assertEquals(View.VISIBLE, list.findViewById(R.id.linear).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.relative).getVisibility());
    }

    @Test
    public void refusedPermissionShowsDialogAgreeAsksAgainRefuseCloses() {
        // Only fine location is refused, so the list asks for that one alone. The test answers the
        // recorded request itself, calling onRequestPermissionsResult with a denial.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BleMainActivity list = AppDriver.start(BleMainActivity.class, null);
        ShadowActivity.PermissionsRequest asked = shadowOf(list).getLastRequestedPermission();
        // Two rounds with the same denial. The positive button must record a new request (again
        // differs from asked) and keep the list open. The negative button must record none and
        // finish the list.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            assertEquals(Arrays.asList(Manifest.permission.ACCESS_FINE_LOCATION), Arrays.asList(asked.requestedPermissions));
            list.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(s(R.string.app_grant_permissions), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            tap(dialog.getButton(button));
            ShadowActivity.PermissionsRequest again = shadowOf(list).getLastRequestedPermission();
            // agree asks again, refuse closes the list
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, again == asked);
            assertEquals(button == DialogInterface.BUTTON_NEGATIVE, list.isFinishing());
            asked = again;
        }
    }

    @Test
    public void pickingOneMeterOpensMeterScreen() {
        AppDriver.flowMeterNearby();
        new MeterStandIn("EM5678", "00:11:22:33:44:78", "Q53F", "5678", "Q53B1031").advertise();
        BleMainActivity list = search();
        // With no row checked, confirming only shows txt_not_choose and starts nothing.
        AppDriver.click(list, R.id.btn_sure);
        assertTrue(ShadowToast.showedToast(s(R.string.txt_not_choose)));
        assertNull(shadowOf(list).getNextStartedActivity());

        tap(row(list, "EM1234"));
        // The second tap moves the check, so iv_checked is enabled only on the last tapped row,
        // and that meter's name becomes app.config.name.
        tap(row(list, "EM5678"));
        assertFalse(row(list, "EM1234").findViewById(R.id.iv_checked).isEnabled());
        assertTrue(row(list, "EM5678").findViewById(R.id.iv_checked).isEnabled());
        AppDriver.click(list, R.id.btn_sure);
        assertEquals(BleDatilsNewActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertEquals("EM5678", app.config.name);
    }

    @Test
    public void connectsAndShakesHandsWithFlowMeter() {
        MeterStandIn meter = flowMeter();
        meter.setWord(MeterStandIn.BYTE_ORDER, 2);
        BleDatilsNewActivity screen = meterScreen(meter);
        until(() -> text(screen, R.id.tv_title).equals(s(R.string.llv)));
        // The first four commands fix the hand-shake's order; later entries are readings and are
        // not checked here.
        assertEquals(Arrays.asList("EM?", "EM1234", "01 41 C0 10", "01 04 00 CC 00 01 F1 F5"), meter.received.subList(0, 4));
        assertTrue(ShadowToast.showedToast(s(R.string.connect_success)));
        assertEquals(meter.address, app.appHelper.getDeviceAddress());
        // Both replies passed BleDataUtils.verifyChecksum: the version and the byte order were taken.
        assertEquals(CApplication.MeterVersion.METER_VER_Q53B1031, app.meterVersion);
        assertEquals(2, AppSettings.getInstance().getByteOrder());
    }

    @Test
    public void q70fMeterSkipsByteOrderReadAndShowsFlowMeter() {
        // With "Q70F1000" as last argument, the hand-shake ends after the third command: the
        // fourth command of the flow-meter test is never sent and the byte order stays 1.
        MeterStandIn meter = new MeterStandIn("EM70", "00:11:22:33:44:70", "Q53F", "70", "Q70F1000");
        meter.advertise();
        BleDatilsNewActivity screen = meterScreen(meter);
        until(() -> text(screen, R.id.tv_title).equals(s(R.string.llv)));
        assertEquals(Arrays.asList("EM?", "EM70", "01 41 C0 10"), meter.received.subList(0, 3));
        assertFalse(meter.received.contains("01 04 00 CC 00 01 F1 F5"));
        assertEquals(1, AppSettings.getInstance().getByteOrder());
    }

    @Test
    public void q53bMeterAsksFlowOrHeat() {
        // With "Q53B" as third argument, the screen shows a chooser titled title_xzms, listing llv
        // then rlb, instead of going straight to llv.
        MeterStandIn meter = new MeterStandIn("EM77", "00:11:22:33:44:77", "Q53B", "77", "Q53B1031");
        meter.advertise();
        BleDatilsNewActivity screen = meterScreen(meter);
        // The wait needs an AlertDialog that has a list view, so a dialog with no items does not
        // end it.
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = dialog.getListView();
        ArrayList<View> title = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(title, s(R.string.title_xzms), View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, title.size());
        assertEquals(s(R.string.llv), items.getAdapter().getItem(0));
        assertEquals(s(R.string.rlb), items.getAdapter().getItem(1));
        // Picking position 1 makes rlb the title and sets selectedIndex to 1.
        items.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(s(R.string.rlb), text(screen, R.id.tv_title));
        assertEquals(1, app.selectedIndex);
        // the heat readings start: power unit (register 134) first
        String powerUnit = MeterStandIn.hex(BleCommands.buildCommand((byte) 4, 134, true, 0));
        until(() -> meter.received.contains(powerUnit));
    }

    @Test
    public void serviceWithoutCharacteristicsBeforeDataServiceIsSkipped() {
        MeterStandIn meter = flowMeter();
        shadowOf(meter.device()).setGattConnectionInterceptor(g -> {
            // hash 0 puts it first in the shadow's set of services
            shadowOf(g).addDiscoverableService(new BluetoothGattService(
                    UUID.fromString("00001800-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY) {
                @Override
                public int hashCode() {
                    return 0;
                }
            });
            ReflectionHelpers.callInstanceMethod(meter, "onGattConnection", ReflectionHelpers.ClassParameter.from(BluetoothGatt.class, g));
        });
        BleDatilsNewActivity screen = meterScreen(meter);
        until(() -> screen.isFinishing() || text(screen, R.id.tv_title).equals(s(R.string.llv)));
        assertFalse(screen.isFinishing());
        assertEquals("EM?", meter.received.get(0));
    }

    @Test
    public void meterThatNeverAnswersEmOnClosesScreen() {
        MeterStandIn meter = flowMeter();
        meter.answersEmOn = false;
        BleDatilsNewActivity screen = meterScreen(meter);
        until(screen::isFinishing);
        assertTrue(ShadowToast.showedToast(s(R.string.open_fail)));
        assertEquals(Arrays.asList("EM?", "EM1234", "EM1234", "EM1234"), meter.received);
    }

    @Test
    public void failedConnectClosesScreen() {
        MeterStandIn meter = flowMeter();
        // as in a fresh process: the app's client has never been connected
        ReflectionHelpers.setField(BleClient.getInstance(), "device", null);
        // Every connect is answered with status 133 and STATE_DISCONNECTED through the app's own
        // gatt callback, so no link is made. After 6 s of looper time the screen must have
        // finished with connect_failed and the meter must have received nothing.
        shadowOf(meter.device()).setGattConnectionInterceptor(
                g -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothProfile.STATE_DISCONNECTED));
        BleDatilsNewActivity screen = meterScreen(meter);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(screen.isFinishing());
        assertTrue(ShadowToast.showedToast(s(R.string.connect_failed)));
        AppDriver.close(screen);
        assertTrue(meter.received.isEmpty());
    }

    @Test
    public void badChecksumVersionReplyIsReadAgain() {
        MeterStandIn meter = flowMeter();
        // Only the first reply carries a bad checksum, so the version command goes out twice
        // before the byte-order read, and the version is still taken from the second reply.
        meter.badCrcReplies = 1;
        BleDatilsNewActivity screen = meterScreen(meter);
        until(() -> text(screen, R.id.tv_title).equals(s(R.string.llv)));
        assertEquals(Arrays.asList("EM?", "EM1234", "01 41 C0 10", "01 41 C0 10", "01 04 00 CC 00 01 F1 F5"), meter.received.subList(0, 5));
        assertEquals(CApplication.MeterVersion.METER_VER_Q53B1031, app.meterVersion);
    }

    @Test
    public void readingsPageShowsRowsAndRefreshRereads() {
        MeterStandIn meter = flowMeter();
        BleDatilsNewActivity screen = readyScreen(meter);
        assertEquals("12.500m3/h", value(screen, s(R.string.txtssll)));
        assertEquals("1.500m/s", value(screen, s(R.string.txtssls)));
        meter.setFloat(100, 30.25f);
        AppDriver.click(screen, R.id.tv_refresh);
        until(() -> row(screen, s(R.string.jlj)) != null && value(screen, s(R.string.txtssll)).equals("30.250m3/h"));
        // Splitting the screen's text on the title plus newline, with limit -1, gives one more
        // piece than there are matches. 2 pieces mean one match, so the refresh replaced the rows
        // instead of adding a second set.
        assertEquals(1, AppDriver.screenText(screen).split(s(R.string.txtssll) + "\n", -1).length - 1);
    }

    @Test
    public void refreshAfterSwipingBackRereadsReadings() {
        MeterStandIn meter = flowMeter();
        BleDatilsNewActivity screen = readyScreen(meter);
        // firstStep is the read of register 116, which the readings pass sends first.
        String firstStep = MeterStandIn.hex(BleCommands.buildCommand((byte) 4, 116, true, 0));
        ViewPager pager = screen.findViewById(R.id.viewpager);
        pager.setCurrentItem(1);
        // no parameter list yet: nothing to read again
        AppDriver.click(screen, R.id.tv_refresh);
        pager.setCurrentItem(0);
        // Back on page 0, the refresh must read from the start again, so firstStep appears twice
        // in received: once from the first pass and once from here.
        AppDriver.click(screen, R.id.tv_refresh);
        until(() -> Collections.frequency(meter.received, firstStep) == 2 && row(screen, s(R.string.jlj)) != null);
    }

    @Test
    public void readingsArePolledAfterTheFirstPass() {
        MeterStandIn meter = flowMeter();
        meter.setInt32(108, 50);
        meter.setInt32(110, 250);
        meter.setInt32(112, 20);
        meter.setInt32(114, 500);
        BleDatilsNewActivity screen = readyScreen(meter);
        // 50 + 250/1000 - (20 + 500/1000) = 50.25 - 20.5 = 29.75.
        assertTrue(value(screen, s(R.string.jlj)).startsWith("29.750"));
        meter.setFloat(100, 30.25f);
        // Register 112 going from 20 to 21 gives 50.25 - 21.5 = 28.75, and fxlj then shows 21 +
        // 500/1000 = 21.500.
        meter.setInt32(112, 21);
        // 108 + 110 / 1000 - (112 + 114 / 1000), no refresh
        until(() -> value(screen, s(R.string.jlj)).startsWith("28.750"));
        assertEquals("30.250m3/h", value(screen, s(R.string.txtssll)));
        assertTrue(value(screen, s(R.string.txt_fxlj)).startsWith("21.500"));

        // the password pauses the readings while the parameter list is read; polling then resumes
        password(screen, "0000");
        until(() -> row(screen, s(R.string.txt_clfx)) != null);
        // Register 100 changes only after the parameter list has been read, so the new flow proves
        // that polling resumed.
        meter.setFloat(100, 31.5f);
        until(() -> value(screen, s(R.string.txtssll)).equals("31.500m3/h"));
    }

    @Test
    public void passwordOpensListForItsLevel() {
        MeterStandIn meter = flowMeter();
        BleDatilsNewActivity screen = readyScreen(meter);
        // An empty password gives input_pwd and a wrong one gives error_pwd; in both cases
        // edit_pwd stays shown for another try.
        password(screen, "");
        assertTrue(ShadowToast.showedToast(s(R.string.input_pwd)));
        password(screen, "1111");
        assertTrue(ShadowToast.showedToast(s(R.string.error_pwd)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.edit_pwd).getVisibility());

        // user: the basic rows only, read from the meter
        password(screen, "0000");
        until(() -> row(screen, s(R.string.txt_clfx)) != null);
        assertEquals("12.3456", value(screen, s(R.string.txt_lllc)));
        assertEquals("m3", value(screen, s(R.string.txt_lldw)));
        AppDriver.settle(500);
        // The user list holds nine rows, with clfx last at position 8. A second screen is needed
        // for the admin level, so every screen is closed and given time first.
        assertEquals(8, position(screen, s(R.string.txt_clfx)));
        assertEquals(9, ((RecyclerView) row(screen, s(R.string.txt_clfx)).getParent()).getAdapter().getItemCount());
        AppDriver.closeAll();
        // lets the app's pending writes end
        AppDriver.settle(400);

        // admin: the totals and the rest follow
        BleDatilsNewActivity admin = readyScreen(meter);
        password(admin, "8888");
        until(() -> row(admin, s(R.string.txt_zxllzs)) != null);
        assertEquals(0, position(admin, s(R.string.txt_lllc)));
        // Under 8888, lllc is still first and zxllzs is at position 9, so the admin list is longer
        // than the user's nine rows.
        assertEquals(9, position(admin, s(R.string.txt_zxllzs)));
        // super (9999): BleParamTest opens the whole list with it
    }

    @Test
    public void writeEchoWithWrongIndexShowsError() {
        MeterStandIn meter = flowMeter();
        BleDatilsNewActivity screen = readyScreen(meter);
        password(screen, "0000");
        until(() -> row(screen, s(R.string.txt_clfx)) != null);
        // Tapping the lllc row starts BleUpdateInfo1Activity for a result; the test starts it from
        // the recorded intent, since the shadow only records it.
        tap(row(screen, s(R.string.txt_lllc)));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        BleUpdateInfo1Activity edit = AppDriver.start(BleUpdateInfo1Activity.class, asked.intent);
        // Set after the edit screen is up, so the earlier reads were answered normally and only
        // the write's echo is off.
        meter.echoesWrongAddress = true;
        ((EditText) edit.findViewById(R.id.edit_content)).setText("20.5");
        AppDriver.click(edit, R.id.btn_sure);
        until(() -> ShadowToast.showedToast(s(R.string.update_error)));
        assertFalse(edit.isFinishing());
        edit.onBackPressed();
        // The edit screen's result is handed to the meter screen by hand; lllc must still show the
        // old 12.3456.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("12.3456", value(screen, s(R.string.txt_lllc)));
    }

    @Test
    public void leavingMeterScreenSendsEmOffAndDisconnects() {
        MeterStandIn meter = flowMeter();
        BleDatilsNewActivity screen = meterScreen(meter);
        until(() -> text(screen, R.id.tv_title).equals(s(R.string.llv)));
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        AppDriver.close(screen);
        assertEquals("EMOFF", meter.received.get(meter.received.size() - 1));
        assertFalse(BleManager.getInstance().isConnected(app.config.bleDevice));
    }
}
