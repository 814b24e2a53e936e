/*
 * Application subclass that sets up shared services at process start and holds state that
 * activities read through getApplication(). Before onCreate, attachBaseContext wraps the base
 * context with LocaleHelper. onCreate then creates a one-thread executor, initializes AppSettings
 * and LanguageManager, starts crash reporting, registers lifecycle callbacks, and builds the
 * AppManager and BluetoothClient. The callbacks reapply a saved language and country to new
 * activities. Crash reports upload only from the process whose name matches the package name, or
 * when that name can't be read.
 */
package com.pelsanix.snr;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.inuker.bluetooth.library.BluetoothClient;
import com.shijiekj.devkit.ui.BaseApp;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.LocaleHelper;
import util.LanguageManager;
import util.PreferenceUtils;

import settings.AppSettings;

import device.ConfigStore;
import model.DeviceInfo;

public class CApplication extends BaseApp {
    public ConfigStore configStore = null;
    public DeviceInfo config = null;
    public int selectedIndex = 0;
    /**
     * Defaults to METER_VER_Q53B_LATEST until other code assigns it.
     */
    public MeterVersion meterVersion = MeterVersion.METER_VER_Q53B_LATEST;
    public manager.AppManager appManager;
    public BluetoothSocket bluetoothSocket;
    public BluetoothClient bluetoothClient;
    public AppSettings appHelper;
    public ExecutorService executor;
    private volatile long startTime = 0L;

    /**
     * Constants keep declaration order, so ordinal() and compareTo depend on it; inserting one
     * shifts the ordinal of every constant after it.
     */
    public enum MeterVersion {
        METER_VER_NONE,
        METER_VER_Q53B1000,
        METER_VER_Q53B1001,
        METER_VER_Q53B1002,
        METER_VER_Q53B1003,
        METER_VER_Q53B1010,
        METER_VER_Q53B1020,
        METER_VER_Q53B1030,
        METER_VER_Q53B1031,
        METER_VER_Q53B_LATEST,
        METER_VER_Q53J1000,
        METER_VER_Q53J1010,
        METER_VER_Q53J1011,
        METER_VER_Q53J1012,
        METER_VER_Q53J1020,
        METER_VER_Q53J1030,
        METER_VER_Q53J1031,
        METER_VER_Q53J1040,
        METER_VER_Q53J1041,
        METER_VER_Q53J_LATEST,
        METER_VER_Q70F_LATEST,
    };

    /**
     * 获取进程号对应的进程名
     *
     * @param pid 进程号
     * @return 进程名
     */
    private String readProcessName(int pid) {
        // readLine takes the file's text up to the first newline or end of file. trim then strips
        // the trailing NUL along with spaces, since it removes every leading and trailing char at
        // or below U+0020.
        String cmdline = "/proc/" + pid + "/cmdline";
        BufferedReader cmdlineReader = null;
        try {
            cmdlineReader = new BufferedReader(new FileReader(cmdline));
            String processName = cmdlineReader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        } finally {
            if (cmdlineReader != null) {
                try {
                    cmdlineReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    private void initCrashReport() {
        String packageName = getPackageName();
        String processName = readProcessName(android.os.Process.myPid());

        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(this);
        // 设置是否为上报进程
        strategy.setUploadProcess(processName == null || processName.equals(packageName));

        //初始化Bugly
        CrashReport.initCrashReport(this/*上下文*/, "YOUR_BUGLY_APP_ID"/*APPID*/, true/*调试模式*/, strategy);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping happens before super, so resources resolved through this context follow the
        // locale LocaleHelper picks.
        super.attachBaseContext(LocaleHelper.wrapContext(base));
    }

    public void exitApp() {
        System.exit(0);
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * Ends the session: every open activity is finished.
     */
    public void logout() {
        appManager.finishAllActivity();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A single worker thread runs submitted tasks one at a time, in submission order.
        executor = Executors.newFixedThreadPool(1);
        appHelper = AppSettings.getInstance();
        appHelper.init(getApplicationContext());
        LanguageManager.getInstance().init(BaseApp.getAppContext());//多语言初始化

        initCrashReport();
        // lifecycleCallbacks is a field initializer, so it is already built when registered here;
        // every activity created after this gets onActivityCreated.
        registerActivityLifecycleCallbacks(lifecycleCallbacks);
        appManager = new manager.AppManager(this);
        bluetoothClient = new BluetoothClient(this);
    }

    Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            //记忆上次设置
            String language = PreferenceUtils.getString(getApplicationContext(), "locale_language");
            String country = PreferenceUtils.getString(getApplicationContext(), "locale_country");
            if (!TextUtils.isEmpty(language) && !TextUtils.isEmpty(country)) {
                if (!LocaleHelper.isLocaleSet(activity)) {
                    LocaleHelper.setLocale(activity, new Locale(language, country), false);
                }
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    };
}
