/*
 * Robolectric tests for the SPP meter screens: BluetoothDatilsActivity with its handshake,
 * password gate and parameter list; the edit screens UpdateInfo1Activity and UpdateInfo2Activity;
 * and ParamFragment and ParamListFragment. Screens talk to a MeterStandIn over the RFCOMM socket
 * that Robolectric returns for a device. The screens take their socket from app.bluetoothSocket or
 * app.config, which the helpers set before starting. The edit and returnResult helpers must be
 * used in that order: edit only peeks at the recorded start, and returnResult consumes it to pass
 * the editor's result back. Toast counts and the loading dialog show when a write has finished,
 * and a socket with an unconnected pipe makes every write fail.
 */
package com.pelsanix.snr.spp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.pelsanix.snr.AppDriver.start;
import static com.pelsanix.snr.AppDriver.until;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.pelsanix.snr.AppDriver;
import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.ui.activity.BluetoothDatilsActivity;
import com.pelsanix.snr.ui.activity.UpdateInfo1Activity;
import com.pelsanix.snr.ui.activity.UpdateInfo2Activity;
import com.pelsanix.snr.ui.fragment.ParamFragment;
import com.pelsanix.snr.ui.fragment.ParamListFragment;
import com.pelsanix.snr1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import app.ble.FileLogger;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import meter.MeterStandIn;
import model.DeviceInfo;
import model.ParamItem;

/** Jobs 18 to 20: the SPP meter screen, its parameter list, the edit screens and ParamFragment. */
@RunWith(RobolectricTestRunner.class)
public class SppMeterTest {
    /**
     * The one address every test's meter and fallback device share.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private CApplication app;

    @Before
    public void setUp() {
        // Every test begins from a ready phone, and the application's config, socket and appHelper
        // are read and set through app.
        app = (CApplication) AppDriver.phoneReady();
    }

    @After
    public void tearDown() {
        AppDriver.closeAll();
    }

    /** Job 18: handshake, register 205, a Q53B meter's type asked, the list behind 9999 exported. */
    @Test
    public void detailsHandshakeAsksTypeAndExportsList() throws Exception {
        MeterStandIn meter = new MeterStandIn("EM1234", ADDRESS, "Q53B", "1234", "Q53B1031");
        // With byte order 2 here, opened() can tell when the handshake has stored the meter's byte
        // order.
        meter.setWord(MeterStandIn.BYTE_ORDER, 2);
        // 201 = 1 makes the language row read as lg_en, the first line the export must start with.
        meter.setWord(201, 1);
        BluetoothDatilsActivity details = opened(meter);
        assertEquals(Arrays.asList("EM?", "EM1234"), meter.received.subList(0, 2));
        // Only the first six bytes of the third frame are fixed by the test.
        assertTrue(meter.received.get(2).startsWith("01 04 00 CC 00 01"));
        until(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // A Q53B meter is asked for its type, and entry 1 of the picker is rlb, picked next.
        assertEquals(details.getString(R.string.rlb), ask.getListView().getAdapter().getItem(1));
        ask.getListView().performItemClick(null, 1, 1);
        assertEquals(details.getString(R.string.rlb), text(details, R.id.tv_title));
        AppDriver.click(details, R.id.btn_param);
        unlock(details, "9999");
        // Exports as soon as one row exists. The file must still start with the language row.
        until(() -> rows(details).getAdapter().getItemCount() >= 1);
        // Deleting the old file means the assertion reads only what this export wrote.
        Files.deleteIfExists(Paths.get(FileLogger.getFilePath()));
        AppDriver.click(details, R.id.tv_done);
        assertEquals(details.getString(R.string.txt_file_hint, FileLogger.getFilePath()), ShadowToast.getTextOfLatestToast());
        String file = new String(Files.readAllBytes(Paths.get(FileLogger.getFilePath())), StandardCharsets.UTF_8);
        assertTrue(file, file.startsWith(details.getString(R.string.txt_yy) + " : " + details.getString(R.string.lg_en) + "\n"));
        // Register 264, the factory reset, is read last: the whole list comes first.
        String reset = details.getString(R.string.txt_hfccsz);
        // Register 264 is read last, so the loop scrolls to the last laid-out row every 100 ms
        // until the reset row appears, failing after 40 s.
        for (long end = System.currentTimeMillis() + 40000; row(details, reset) == null; AppDriver.settle(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            rows(details).scrollToPosition(rows(details).getAdapter().getItemCount() - 1);
        }
        // A known non-default password lets the assertion below show that the reset wrote "0000".
        app.appHelper.setPassword("4321");
        UpdateInfo2Activity edit = edit(details, reset, UpdateInfo2Activity.class);
        ((RecyclerView) edit.findViewById(R.id.recyclerView)).getChildAt(0).performClick();
        returnResult(details, edit);
        assertEquals("0000", app.appHelper.getPassword());
        assertEquals(1, app.appHelper.getByteOrder());
    }

    /** Job 18 on a flow meter: its title; the password gate: empty, wrong, the admin level (more read, no export). */
    @Test
    public void passwordsGateTheList() throws Exception {
        BluetoothDatilsActivity details = opened(flowMeter());
        assertEquals(details.getString(R.string.llv), text(details, R.id.tv_title));
        // Empty input gives input_pwd, an unknown password gives error_pwd, and "8888" opens the
        // list at a level that still may not export.
        unlock(details, "");
        assertEquals(details.getString(R.string.input_pwd), ShadowToast.getTextOfLatestToast());
        unlock(details, "1234");
        assertEquals(details.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
        unlock(details, "8888");
        assertEquals(View.VISIBLE, rows(details).getVisibility());
        // btn_param is pressed before tv_done, so that tv_done can be used here.
        AppDriver.click(details, R.id.btn_param);
        AppDriver.click(details, R.id.tv_done);
        assertEquals(details.getString(R.string.no_perssion), ShadowToast.getTextOfLatestToast());
        until(() -> rows(details).getAdapter().getItemCount() > 10);
    }

    /** Job 19: at the user level, a number and an option edited, written to the meter, shown in the list. */
    @Test
    public void editsAreWrittenAndReturnedToTheList() throws Exception {
        MeterStandIn meter = flowMeter();
        meter.setInt32(140, 123456);
        meter.setWord(116, 1);
        BluetoothDatilsActivity details = opened(meter);
        unlock(details, "0000");
        String lineCount = details.getString(R.string.txt_lllc);
        String flowUnit = details.getString(R.string.txt_lldw);
        until(() -> row(details, flowUnit) != null);
        // The int32 of 123456 set above shows as 12.3456 at the row's scale of 10000.
        assertEquals("12.3456", value(details, lineCount));

        UpdateInfo1Activity edit1 = edit(details, lineCount, UpdateInfo1Activity.class);
        TextView field = edit1.findViewById(R.id.edit_content);
        // The editor opens prefilled with the row's shown value.
        assertEquals("12.3456", field.getText().toString());
        field.setText("20.5");
        returnResult(details, edit1);
        // 20.5 times 10000 gives 205000.
        assertEquals(205000, meter.int32(140));
        assertEquals("20.5", value(details, lineCount));

        UpdateInfo2Activity edit2 = edit(details, flowUnit, UpdateInfo2Activity.class);
        ((RecyclerView) edit2.findViewById(R.id.recyclerView)).getChildAt(2).performClick();
        returnResult(details, edit2);
        assertEquals(2, meter.word(116));
        assertEquals("kg", value(details, flowUnit));
        // The user level "0000" reads exactly ten rows, and export is still refused.
        assertEquals(10, rows(details).getAdapter().getItemCount());
        AppDriver.click(details, R.id.btn_param);
        AppDriver.click(details, R.id.tv_done);
        assertEquals(details.getString(R.string.no_perssion), ShadowToast.getTextOfLatestToast());
    }

    /** A meter of no known type is asked "EM?" three times, then the screen gives up. */
    @Test
    public void unknownTypeIsRetriedThenOpenFails() throws Exception {
        MeterStandIn meter = new MeterStandIn("EM1234", ADDRESS, "Q99X", "1234", "Q99X1000");
        BluetoothDatilsActivity details = open(meter, true);
        until(details::isFinishing);
        // No type is recognised, so only "EM?" is sent, three times, and the screen gives up
        // without sending the id.
        assertEquals(Arrays.asList("EM?", "EM?", "EM?"), meter.received);
        assertEquals(details.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }

    /** A meter that answers its id with anything but "EMON" is not opened. */
    @Test
    public void refusedIdOpenFails() throws Exception {
        MeterStandIn meter = flowMeter();
        meter.answersEmOn = false;
        BluetoothDatilsActivity details = open(meter, true);
        until(details::isFinishing);
        // Unlike the BLE screen, which retries the id, the SPP screen sends it only once and
        // stops.
        assertEquals(Arrays.asList("EM?", "EM1234"), meter.received);
        assertEquals(details.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
        assertTrue(details.isFinishing());
    }

    /** Both connect attempts fail (Bluetooth went off): connect_failed, and the screen closes. */
    @Test
    public void connectFailureClosesTheScreen() throws Exception {
        MeterStandIn meter = flowMeter();
        // Robolectric returns the same socket for every device, so closing it here leaves the
        // screen a closed socket. With the adapter off, both connect attempts fail.
        meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP).close();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothDatilsActivity details = open(meter, false);
        until(details::isFinishing);
        assertEquals(details.getString(R.string.connect_failed), ShadowToast.getTextOfLatestToast());
    }

    /** Job 20: ParamFragment's password, the nine settings read, option dialogs and Enter write. */
    @Test
    public void paramFragmentReadsAndWritesSettings() throws Exception {
        MeterStandIn meter = flowMeter();
        meter.setWord(MeterStandIn.BYTE_ORDER, 1);
        // Pairs of register and value. The loop steps by 2, and an odd length would read past the
        // end.
        int[] words = {201, 1, 116, 1, 151, 1, 156, 1, 142, 5, 186, 1, 192, 2};
        for (int i = 0; i < words.length; i += 2) {
            meter.setWord(words[i], words[i + 1]);
        }
        meter.setInt32(140, 3);
        meter.setInt32(188, 100);
        // ParamFragment uses the socket stored on the application, so it must be set before the
        // fragment is added.
        app.bluetoothSocket = meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP);
        meter.serve(app.bluetoothSocket);
        AppCompatActivity a = start(AppCompatActivity.class, null);
        // commitNow attaches the fragment at once, so its password views exist for unlock().
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ParamFragment()).commitNow();
        unlock(a, "1111");
        assertEquals(a.getString(R.string.error_pwd), ShadowToast.getTextOfLatestToast());
        unlock(a, "0000");
        assertEquals(View.VISIBLE, a.findViewById(R.id.scrollView).getVisibility());
        // Bus code 0 starts the settings read.
        EventBus.getDefault().post(new BusEvent<>(0));
        // The field for register 188 is filled last, so its value marks the end of the read.
        until(() -> "100".equals(text(a, R.id.edit_content_pl)));
        // This array and ids below pair up by index, each value with the field that shows it.
        String[] shown = {a.getString(R.string.lg_en), "m3/h", "3", a.getString(R.string.fx_f), a.getString(R.string.alow),
                "5", a.getString(R.string.txt_mc), "50ms", "100"};
        int[] ids = {R.id.edit_content_y, R.id.edit_content_ld, R.id.edit_content_lc, R.id.edit_content_fx,
                R.id.edit_content_fy, R.id.edit_content_qc, R.id.edit_content_mcs, R.id.edit_content_mckd, R.id.edit_content_pl};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(shown[i], text(a, ids[i]));
        }

        AppDriver.click(a, R.id.edit_content_ld);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        assertEquals("kg/h", text(a, R.id.edit_content_ld));
        // One toast (error_pwd) was shown earlier, so the first write's toast is the second toast
        // in total.
        written(1, a.getString(R.string.update_success));
        assertEquals(2, meter.word(116));

        TextView lineCount = a.findViewById(R.id.edit_content_lc);
        lineCount.setText("4");
        // Enter needs both the down and the up event to start the write of the typed value.
        lineCount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        lineCount.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        written(2, a.getString(R.string.update_success));
        // In this fragment the value is written as a whole number, so "4" becomes the int32 4.
        assertEquals(4, meter.int32(140));

        // The meter now refuses writes to 151, so the write fails, the toast is update_error and
        // the word stays 1.
        meter.readOnlyRegister = 151;
        AppDriver.click(a, R.id.edit_content_fx);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        written(3, a.getString(R.string.update_error));
        assertEquals(1, meter.word(151));
    }

    /**
     * A Q53F meter skips the type picker that a Q53B meter gets.
     */
    private static MeterStandIn flowMeter() {
        return new MeterStandIn("EM1234", ADDRESS, "Q53F", "1234", "Q53F1031");
    }

    /** Opens the meter screen and waits for the handshake's last step, the byte order read. */
    private BluetoothDatilsActivity opened(MeterStandIn meter) throws Exception {
        BluetoothDatilsActivity details = open(meter, true);
        // The byte order is the last step of the handshake, so a match means the screen is ready
        // for the password.
        until(() -> app.appHelper.getByteOrder() == meter.word(MeterStandIn.BYTE_ORDER));
        return details;
    }

    /** Opens the meter screen on the meter as a picker hands it over. */
    private BluetoothDatilsActivity open(MeterStandIn meter, boolean serve) throws Exception {
        // With serve false, the socket stays unanswered, or answers whatever a test fed it before.
        if (serve) {
            // Robolectric hands out one RFCOMM socket for every device; the meter answers on it.
            meter.serve(meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP));
        }
        // The screen reads its device from app.config, so this is set before start().
        app.config = new DeviceInfo(false, meter.address, meter.name, meter.device());
        return start(BluetoothDatilsActivity.class, null);
    }

    private static void unlock(Activity activity, String password) {
        ((TextView) activity.findViewById(R.id.edit_pwd)).setText(password);
        AppDriver.click(activity, R.id.btn_pwd_sure);
    }

    /** Taps the list row with that title, then starts the edit screen it asked for. */
    private static <T extends Activity> T edit(Activity details, String title, Class<T> type) {
        row(details, title).performClick();
        // Peeks without consuming, so returnResult can take the same start later and answer it.
        ShadowActivity.IntentForResult started = shadowOf(details).peekNextStartedActivityForResult();
        // Fails if the row opened a different edit screen from the one expected.
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        return start(type, started.intent);
    }

    /** Confirms the edit, waits for the meter's answer, and hands the result back to the list. */
    private static void returnResult(Activity details, Activity edit) {
        AppDriver.click(edit, R.id.btn_sure);
        // The editor finishes only after the meter has acknowledged the write.
        until(edit::isFinishing);
        assertEquals(edit.getString(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // Consumes the start that edit() peeked at, so its intent matches the request the list is
        // waiting on.
        ShadowActivity.IntentForResult started = shadowOf(details).getNextStartedActivityForResult();
        shadowOf(details).receiveResult(started.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // Runs the list update for the result, so value() sees the new text.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void written(int toasts, String toast) {
        // toasts is the number of writes expected, and the extra one is the error_pwd toast shown
        // earlier in that test.
        until(() -> ShadowToast.shownToastCount() == toasts + 1);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    private static RecyclerView rows(Activity details) {
        return details.findViewById(R.id.recyclerView);
    }

    private static View row(Activity details, String title) {
        RecyclerView list = rows(details);
        // Looks only at laid-out children. A row scrolled off screen returns null, which is why
        // callers scroll and retry.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(((TextView) list.getChildAt(i).findViewById(R.id.tv_title)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String value(Activity details, String title) {
        // Throws if the row is not laid out.
        return ((TextView) row(details, title).findViewById(R.id.tv_content)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A number edit: no number sends nothing, a bad reply is an error, 0.0007 at 10000 sends 7. */
    @Test
    public void numberEditSendsTheExactValueAndEndsLoading() {
        MeterStandIn meter = flowMeter();
        UpdateInfo1Activity edit = editor(meter, UpdateInfo1Activity.class, new ParamItem("lc", "123456", false, false, 0, 0, 140, null, 10000, true, false, false, false, 2));
        // "." gives no number, so nothing is sent and no toast is expected, but the loading must
        // still end.
        confirm(edit, ".", null);
        // The next reply fails its CRC check, so the write of 20.5 reports update_error.
        meter.badCrcReplies = 1;
        confirm(edit, "20.5", edit.getString(R.string.update_error));
        // 0.0007 times 10000 gives exactly 7, with no rounding loss.
        confirm(edit, "0.0007", edit.getString(R.string.update_success));
        assertEquals(7, meter.int32(140));
    }

    /** The time (274) edit: no space, or an empty part, is a format error that ends the loading. */
    @Test
    public void timeEditFormatErrorsEndLoading() {
        // A null meter gives a socket whose writes fail, but format errors are caught before
        // anything is written.
        UpdateInfo1Activity edit = editor(null, UpdateInfo1Activity.class, new ParamItem("t", "24-5-31 12:0:9", false, false, 0, 0, 274, null, 1, true, false, false, false, 7));
        // "24-5-31" has no space, and "24--5 12:0:9" has an empty date part.
        confirm(edit, "24-5-31", "格式错误");
        confirm(edit, "24--5 12:0:9", "格式错误");
    }

    /** A write that fails on the socket is reported on each edit screen, and the loading ends. */
    @Test
    public void socketErrorsAreReported() {
        String error = app.getString(R.string.update_error);
        confirm(editor(null, UpdateInfo1Activity.class, new ParamItem("lc", "1", false, false, 0, 0, 140, null, 1, true, false, false, false, 2)), "2", error);
        confirm(editor(null, UpdateInfo1Activity.class, new ParamItem("t", "", false, false, 0, 0, 274, null, 1, true, false, false, false, 7)), "24-5-31 12:0:9", error);
        // A null text leaves the picker on its current choice, which is still sent and fails on
        // the socket.
        confirm(editor(null, UpdateInfo2Activity.class, new ParamItem("u", "m3", false, false, 0, 0, 116, UNITS, 1, true, true, false, false, 3)), null, error);
    }

    /** The picker on a value that is no option: a bad reply ends the loading; back reports no option, nor from the reset. */
    @Test
    public void pickerOnUnknownValueReportsNoOption() {
        MeterStandIn meter = flowMeter();
        // The value "" matches no unit, so the picker opens on its default choice.
        UpdateInfo2Activity edit = editor(meter, UpdateInfo2Activity.class, new ParamItem("u", "", false, false, 0, 0, 116, UNITS, 1, true, true, false, false, 3));
        meter.badCrcReplies = 1;
        confirm(edit, null, edit.getString(R.string.update_error));
        edit.finish();
        // Backing out after a failed write returns RESULT_CANCELED, with no option.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // The reset row, with its single option, also returns RESULT_CANCELED when backed out.
        UpdateInfo2Activity reset = editor(null, UpdateInfo2Activity.class, new ParamItem("r", "hf", false, false, 0, 0, 264, new String[]{"hf"}, 1, true, true, false, false, 3));
        reset.finish();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(reset).getResultCode());
    }

    /** ParamFragment reads off the main thread, and a failed unit read leaves the unit's text. */
    @Test
    public void paramFragmentReadsInTheBackground() throws Exception {
        MeterStandIn meter = flowMeter();
        // Matches the meter's byte order to the app's, so values decode as they were set.
        meter.setWord(MeterStandIn.BYTE_ORDER, app.appHelper.getByteOrder());
        meter.setInt32(188, 100);
        app.bluetoothSocket = meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP);
        meter.serve(app.bluetoothSocket);
        AppCompatActivity a = start(AppCompatActivity.class, null);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ParamFragment()).commitNow();
        String unit = text(a, R.id.edit_content_ld);
        // The first two replies fail their CRC check, and that failure includes the unit read.
        meter.badCrcReplies = 2;
        EventBus.getDefault().post(new BusEvent<>(0));
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling the main looper returns within a second, so the read runs off the main thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
        until(() -> "100".equals(text(a, R.id.edit_content_pl)));
        // The unit field keeps its earlier text after its read fails.
        assertEquals(unit, text(a, R.id.edit_content_ld));
    }

    /** A whole-number row whose reading is empty (byte order 4 reads no 32-bit value) shows, exports and opens empty. */
    @Test
    public void emptyWholeNumberIsShownAndExported() throws Exception {
        MeterStandIn meter = flowMeter();
        // Byte order 4 makes the 32-bit total read empty.
        app.appHelper.setByteOrder(4);
        app.bluetoothSocket = meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP);
        meter.serve(app.bluetoothSocket);
        AppCompatActivity a = start(AppCompatActivity.class, null);
        a.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new ParamListFragment()).commitNow();
        // Bus code 0 starts the read, and the password is given afterwards.
        EventBus.getDefault().post(new BusEvent<>(0));
        shadowOf(Looper.getMainLooper()).idle();
        unlock(a, "9999");
        String total = a.getString(R.string.txt_zxllzs);
        for (long end = System.currentTimeMillis() + 40000; row(a, total) == null; AppDriver.settle(100)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            rows(a).scrollToPosition(rows(a).getAdapter().getItemCount() - 1);
        }
        assertEquals("", value(a, total));
        Files.deleteIfExists(Paths.get(FileLogger.getFilePath()));
        // Bus code 1 makes the list export to FileLogger's file.
        EventBus.getDefault().post(new BusEvent<>(1));
        shadowOf(Looper.getMainLooper()).idle();
        String file = new String(Files.readAllBytes(Paths.get(FileLogger.getFilePath())), StandardCharsets.UTF_8);
        // An empty value is exported as "title : " followed directly by the newline.
        assertTrue(file, file.contains("\n" + total + " : \n"));
        // The editor for the empty row opens with an empty field.
        assertEquals("", text(edit(a, total, UpdateInfo1Activity.class), R.id.edit_content));
    }

    /**
     * Order matters: picker index 2 is kg, and register 116 stores that index.
     */
    private static final String[] UNITS = {"L", "m3", "kg", "t", "gal", "Igal"};

    /** Starts an edit screen for item on the meter's socket, or on a socket whose writes fail. */
    private <T extends Activity> T editor(MeterStandIn meter, Class<T> type, ParamItem item) {
        // Without a meter, a plain remote device at ADDRESS gives a socket that nothing answers.
        BluetoothDevice device = meter != null ? meter.device() : BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS);
        try {
            app.bluetoothSocket = device.createRfcommSocketToServiceRecord(SppPickersTest.SPP);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        if (meter != null) {
            // Aligns the meter's byte order with the app's before serving, so editor writes decode
            // to the asserted values.
            meter.setWord(MeterStandIn.BYTE_ORDER, app.appHelper.getByteOrder());
            meter.serve(app.bluetoothSocket);
        } else {
            // An unconnected PipedOutputStream throws IOException on every write, so each write
            // fails on the socket.
            shadowOf(app.bluetoothSocket).setOutputStream(new PipedOutputStream());
        }
        return start(type, new Intent(app, type).putExtra("data", item));
    }

    /** Types text (if any), confirms, and checks the toast (if any); the loading has ended then. */
    private static void confirm(Activity edit, String text, String toast) {
        // Counts toasts before confirming, so the wait below needs a new toast, not an old one.
        int shown = ShadowToast.shownToastCount();
        if (text != null) {
            ((TextView) edit.findViewById(R.id.edit_content)).setText(text);
        }
        AppDriver.click(edit, R.id.btn_sure);
        if (toast != null) {
            until(() -> ShadowToast.shownToastCount() > shown);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        // Whether or not a toast was awaited, the loading dialog must be gone or never shown.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading == null || !loading.isShowing());
    }

    /** Leaving once connected and handed to the list: "EMOFF" still reaches the meter first. */
    @Test
    public void leavingStillSendsOff() throws Exception {
        MeterStandIn meter = flowMeter();
        BluetoothDatilsActivity details = open(meter, true);
        // More than two frames and a socket on the app mean the handshake is done and the list has
        // the connection.
        until(() -> meter.received.size() > 2 && app.bluetoothSocket != null);
        AppDriver.close(details);
        // Closing the screen still sends "EMOFF" over the socket.
        until(() -> meter.received.contains("EMOFF"));
    }

    /** A type reply without ':' and the id fails the handshake: open_fail, and the screen closes. */
    @Test
    public void typeReplyWithoutIdOpenFails() throws Exception {
        MeterStandIn meter = flowMeter();
        shadowOf(meter.device().createRfcommSocketToServiceRecord(SppPickersTest.SPP)).getInputStreamFeeder()
                .write("EM Q53F OK".getBytes(StandardCharsets.US_ASCII));
        BluetoothDatilsActivity details = open(meter, false);
        until(details::isFinishing);
        assertEquals(details.getString(R.string.open_fail), ShadowToast.getTextOfLatestToast());
    }
}
