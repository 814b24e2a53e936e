package com.pelsanix.snr.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelsanix.snr.AppDriver;
import com.pelsanix.snr.ui.activity.AboutActivity;
import com.pelsanix.snr.ui.activity.BleTypeActivity;
import com.pelsanix.snr.ui.activity.ChangeLanguageActivity;
import com.pelsanix.snr.ui.activity.SettingActivity;
import com.pelsanix.snr.ui.activity.ble.BleMainActivity;
import com.pelsanix.snr1.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

import settings.AppSettings;

/** About, settings (password), logout, Bluetooth type, language and the loading dialog. */
@RunWith(RobolectricTestRunner.class)
public class AboutSettingsTest {

    /** Taps the row or button that shows text, as a user would. */
    private static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** About, opened from the BLE list's "more" icon. */
    private static AboutActivity about(BleMainActivity list) {
        AppDriver.click(list, R.id.iv_more);
        AboutActivity about = AppDriver.next(list, AboutActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        return about;
    }

    private static BleMainActivity list() {
        AppDriver.phoneReady();
        return Robolectric.buildActivity(BleMainActivity.class).setup().get();
    }

    @Test
    public void aboutShowsVersionAndOpensSettings() {
        AboutActivity about = about(list());
        String screen = AppDriver.screenText(about);
        assertTrue(screen, screen.contains("About\n") && screen.contains("Version: 1.0") && screen.contains("Log out"));
        tap(about, "Change password");
        AppDriver.next(about, SettingActivity.class);
    }

    @Test
    public void logoutClosesOpenScreens() {
        BleMainActivity list = list();
        AboutActivity about = about(list);
        tap(about, "Log out");
        assertTrue(about.isFinishing() && list.isFinishing());
    }

    private static void submit(SettingActivity setting, String old, String pwd, String toast) {
        ((EditText) setting.findViewById(R.id.edit_pwd)).setText(old);
        ((EditText) setting.findViewById(R.id.edit_new_pwd)).setText(pwd);
        AppDriver.click(setting, R.id.btn_sure);
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changePasswordChecksOldOneAndStoresNewUserPassword() {
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
        submit(setting, " ", "1234", "Enter the old password");
        submit(setting, "0000", "", "Enter the new password");
        submit(setting, "1111", "1234", "The old password is wrong");
        assertFalse(setting.isFinishing());
        assertEquals("0000", AppSettings.getInstance().getPassword());
        submit(setting, "9999", " 1234 ", "Updated");
        assertTrue(setting.isFinishing());
        assertEquals("1234", AppSettings.getInstance().getPassword());
    }

    @Test
    public void bleTypeIsStoredAndShownNextTime() {
        BleTypeActivity type = Robolectric.buildActivity(BleTypeActivity.class).setup().get();
        assertTrue(((RadioButton) type.findViewById(R.id.rb_ble40)).isChecked());
        tap(type, "Classic Bluetooth");
        AppDriver.click(type, R.id.btn_sure);
        assertEquals("Updated", ShadowToast.getTextOfLatestToast());
        assertTrue(type.isFinishing());
        type = Robolectric.buildActivity(BleTypeActivity.class).setup().get();
        assertTrue(((RadioButton) type.findViewById(R.id.rb_ble_tradition)).isChecked());
    }

    @Test
    public void chosenLanguageShowsNowAndAfterRestart() {
        ActivityController<ChangeLanguageActivity> lang = Robolectric.buildActivity(ChangeLanguageActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppDriver.screenText(lang.get()).startsWith("Choose language\nChinese\nEnglish"));
        tap(lang.get(), "Chinese");
        assertTrue(AppDriver.screenText(lang.get()).startsWith("选择语言\n中文\nEnglish"));
        // A restart: the phone's own language again, and a new screen; the app applies the saved one.
        RuntimeEnvironment.setQualifiers("en-rUS");
        Locale.setDefault(Locale.US);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(AppDriver.screenText(about).startsWith("关于\n"));
    }

    /** Two quick calls show one dialog. */
    @Test
    public void loadingDialogShowsAndCloses() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.showLoading();
        about.showLoading();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Loading, please wait…", ((TextView) dialog.findViewById(R.id.gradually_text)).getText().toString());
        about.dismissLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
