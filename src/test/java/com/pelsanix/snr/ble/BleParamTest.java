package com.pelsanix.snr.ble;

import static com.pelsanix.snr.ble.BleFlowTest.flowMeter;
import static com.pelsanix.snr.ble.BleFlowTest.password;
import static com.pelsanix.snr.ble.BleFlowTest.position;
import static com.pelsanix.snr.ble.BleFlowTest.readyScreen;
import static com.pelsanix.snr.ble.BleFlowTest.row;
import static com.pelsanix.snr.ble.BleFlowTest.s;
import static com.pelsanix.snr.AppDriver.until;
import static com.pelsanix.snr.ble.BleFlowTest.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.pelsanix.snr.AppDriver;
import com.pelsanix.snr.ui.activity.ble.BleDatilsNewActivity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo1Activity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo2Activity;
import com.pelsanix.snr1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import app.ble.FileLogger;
import model.ParamItem;

import meter.MeterStandIn;
import settings.AppSettings;

/** The whole parameter list of the meter screen: its edit screens (job 7) and its export (job 8). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h5000dp")
public class BleParamTest {
    /**
     * Replaced before every test by phone(), so words set in one test never leak into another.
     */
    MeterStandIn meter;

    @Before
    public void phone() {
        AppDriver.phoneReady();
        // Must come after phoneReady(), so the meter is built on the prepared phone.
        meter = flowMeter();
    }

    @After
    public void leave() {
        // Closing happens before the settle, so the screens' shutdown writes are the ones the wait
        // lets finish.
        AppDriver.closeAll();
        // lets the app's pending writes end
        AppDriver.settle(400);
    }

    /** Taps the row, runs its edit screen with the user's input and hands the result back. */
    private static <T extends Activity> void edit(BleDatilsNewActivity screen, String title, Class<T> type, String input) {
        BleFlowTest.tap(row(screen, title));
        // Takes the start recorded by the tap and consumes it, so the next tap's start is the next
        // one returned.
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        T editor = AppDriver.start(type, asked.intent);
        // A null input leaves the option screen on its preselected choice, which is how the
        // factory-reset row is confirmed below.
        if (input != null) {
            ((EditText) editor.findViewById(R.id.edit_content)).setText(input);
        }
        // Clearing toasts first means the assertion below can only see the toast from this save.
        ShadowToast.reset();
        AppDriver.click(editor, R.id.btn_sure);
        // The editor finishes only after the meter has answered the write.
        until(editor::isFinishing);
        assertEquals(s(R.string.update_success), ShadowToast.getTextOfLatestToast());
        // Hands the editor's result code and intent to the screen as its onActivityResult, because
        // Robolectric does not route results between activities on its own.
        shadowOf(screen).receiveResult(asked.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        AppDriver.close(editor);
        // Runs the list update the result triggered, so the row's new value can be read right
        // away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editedParametersAreWrittenToMeter() {
        // Words 216 and 217 are preset so the password row starts with a known value before it is
        // rewritten.
        meter.setWord(216, 0x3030);
        meter.setWord(217, 0x3030);
        BleDatilsNewActivity screen = readyScreen(meter);
        password(screen, "9999");
        // The factory-reset row is read last, so waiting for it means the whole list has loaded.
        until(() -> row(screen, s(R.string.txt_hfccsz)) != null);
        // the super password (job 6) opens the whole list, the language first
        assertEquals(0, position(screen, s(R.string.txt_yy)));

        // a numeric row: shown divided by its scale, written as an int32 in the meter's byte order
        edit(screen, s(R.string.txt_lllc), BleUpdateInfo1Activity.class, "20.5");
        // 20.5 times the row's scale of 10000 gives 205000 in the int32 at 140.
        assertEquals(205000, meter.int32(140));
        assertEquals("20.5", value(screen, s(R.string.txt_lllc)));

        // 216, the Bluetooth password: written as text and stored as the user password
        edit(screen, s(R.string.txt_lymm), BleUpdateInfo1Activity.class, "1234");
        // Two ASCII characters per word, first character in the high byte: "12" becomes 0x3132 and
        // "34" becomes 0x3334.
        assertEquals(0x3132, meter.word(216));
        assertEquals(0x3334, meter.word(217));
        assertEquals("1234", value(screen, s(R.string.txt_lymm)));
        assertEquals("1234", AppSettings.getInstance().getPassword());

        // backing out of the factory reset picker resets nothing
        AppSettings.getInstance().setPassword("4321");
        BleFlowTest.tap(row(screen, s(R.string.txt_hfccsz)));
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        BleUpdateInfo2Activity back = AppDriver.start(BleUpdateInfo2Activity.class, asked.intent);
        // Finishing without a choice returns the activity's default result, so the screen receives
        // no selection.
        back.finish();
        shadowOf(screen).receiveResult(asked.intent, shadowOf(back).getResultCode(), shadowOf(back).getResultIntent());
        assertEquals("4321", AppSettings.getInstance().getPassword());
        AppDriver.close(back);

        // 264, an option row: the factory reset also resets the stored password and byte order
        edit(screen, s(R.string.txt_hfccsz), BleUpdateInfo2Activity.class, null);
        // After the reset, the stored password returns to "0000" and the byte order to 1, as
        // asserted next.
        assertEquals(1, meter.word(264));
        assertEquals("0000", AppSettings.getInstance().getPassword());
        assertEquals(1, AppSettings.getInstance().getByteOrder());
        assertEquals(s(R.string.txt_hf), value(screen, s(R.string.txt_hfccsz)));
    }

    @Test
    public void typosInEditsShowErrorOrSendNothing() {
        // Register 0x112 (274) with a last argument of 7 is the time row. The typed "24--31" has
        // an empty date part, so it is rejected.
        ParamItem date = new ParamItem(s(R.string.txt_xtsj), "24-5-31 12:0:9", false, false, 0, 0, 0x112, null, 1, true, false, false, false, 7);
        BleUpdateInfo1Activity edit = AppDriver.start(BleUpdateInfo1Activity.class, new Intent().putExtra("data", date));
        ((EditText) edit.findViewById(R.id.edit_content)).setText("24--31 12:0:9");
        AppDriver.click(edit, R.id.btn_sure);
        // The format-error toast is shown, the editor stays open and the loading dialog is not
        // left up.
        assertEquals("格式错误", ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // A number row with only "." (the decimal input allows it): nothing is sent, the loading ends
        ParamItem number = new ParamItem(s(R.string.txt_lllc), "123456", false, false, 0, 0, 140, null, 10000, true, false, false, false, 2);
        // Register 140 at scale 10000, the same number row as the first test.
        BleUpdateInfo1Activity numberEdit = AppDriver.start(BleUpdateInfo1Activity.class, new Intent().putExtra("data", number));
        // Counts the frames so far, so the check below can prove the confirm sent no frame.
        int sent = meter.received.size();
        ((EditText) numberEdit.findViewById(R.id.edit_content)).setText(".");
        AppDriver.click(numberEdit, R.id.btn_sure);
        // Waits long enough for a write to happen if one was going to.
        AppDriver.settle(300);
        assertEquals(sent, meter.received.size());
        Dialog loading = ShadowDialog.getLatestDialog();
        // Either no dialog was shown, or the loading dialog was dismissed.
        assertTrue(loading == null || !loading.isShowing());
    }

    @Test
    public void valueMatchingNoOptionOpensSelectorOnFirstOption() {
        // The options are deliberately not in alphabetical order, so a check on "b" proves the
        // first option is chosen, not the lowest one.
        String[] options = {"b", "a"};
        // The value "c" matches neither option.
        ParamItem item = new ParamItem("x", "c", false, false, 0, 0, 0x108, options, 1, true, true, false, false, 3);
        BleUpdateInfo2Activity pick = AppDriver.start(BleUpdateInfo2Activity.class,
                new Intent().putExtra("data", item).putExtra("str", options));
        // The first option, "b", carries the check mark even though the value matches no option.
        assertTrue(row(pick, "b").findViewById(R.id.iv_checked).isEnabled());
        pick.finish();
        // Backing out still returns an option index, and it must lie within 0 to 1.
        int position = shadowOf(pick).getResultIntent().getIntExtra("data", -1);
        assertTrue(position >= 0 && position < options.length);
    }

    @Test
    public void leavingRightAfterPasswordDropsDelayedListBuild() {
        BleDatilsNewActivity screen = readyScreen(meter);
        // Closing right after the password falls inside the delay before the list is built, so the
        // build must not run on the closed screen.
        password(screen, "0000");
        AppDriver.close(screen);
        // Waits past the delay, so a delayed build that was not dropped would have sent its frames
        // by now.
        AppDriver.settle(2500);
        // "EMOFF" is the last frame the meter received, so the dropped build sent nothing after
        // it.
        assertEquals("EMOFF", meter.received.get(meter.received.size() - 1));
    }

    @Test
    public void exportWritesParameterListToFile() throws Exception {
        BleDatilsNewActivity screen = readyScreen(meter);
        password(screen, "0000");
        // The row for txt_clfx is awaited as the sign that the list at this password level has
        // loaded.
        until(() -> row(screen, s(R.string.txt_clfx)) != null);
        // The export button is shown at the user level "0000".
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_done).getVisibility());
        AppDriver.click(screen, R.id.tv_done);
        shadowOf(Looper.getMainLooper()).idle();
        // The export goes to FileLogger's path, and the toast names that path.
        String path = FileLogger.getFilePath();
        assertEquals(String.format(s(R.string.txt_file_hint), path), ShadowToast.getTextOfLatestToast());
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        // Nine lines, one "title : value" per row, in list order.
        assertEquals(9, lines.size());
        // 12.3456 is a raw 123456 divided by the row's scale of 10000.
        assertEquals(s(R.string.txt_lllc) + " : 12.3456", lines.get(0));
        assertEquals(s(R.string.txt_lldw) + " : m3", lines.get(1));
    }
}
