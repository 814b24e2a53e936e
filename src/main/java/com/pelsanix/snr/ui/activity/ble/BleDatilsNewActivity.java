/*
 * Runs one BLE session with a meter. It connects through BleManager and, once BleClient also
 * connects, drives the meter handshake from replies that arrive as bus event 4; each reply carries
 * the command string it answers. Each handshake step either sends the next command or resends its
 * own while retryCount lasts, and running out posts -9999 to the handler. Connection results and
 * title changes reach the views only through the handler's message codes. Bus events 14 to 17 set
 * and clear per-page busy flags that gate the refresh button, and onDestroy ends the session.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.bluetooth.BluetoothGatt;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.clj.fastble.data.BleDevice;
import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr.base.ViewPagerAdapter;
import com.pelsanix.snr.ui.fragment.newFragment.BleLookFragment;
import com.pelsanix.snr.ui.fragment.newFragment.BleParamListFragment;
import com.pelsanix.snr1.R;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import dialog.DialogBuilder;
import dialog.DialogListener;

import bluetooth.BleManager;

import callback.BleGattCallback;

import exception.BleException;

import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;

import model.BleMessage;
import model.DeviceInfo;

import settings.AppSettings;

import util.ToastUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Connects to the device picked in BleMainActivity (app.config) and runs the handshake over bus
 * event 4: EM?, then EM<id>, then version (41), then byte order (205). It hosts the reading page
 * (index 0) and the parameter page (index 1).
 */
public class BleDatilsNewActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    /**
     * Kept in step by switchTab and onPageSelected; the refresh button reads it to choose between
     * event 12 and event 13.
     */
    int currentPage = 0;

    @BindView(R.id.viewpager)
    ViewPager mViewPager;
    @BindView(R.id.btn_look)
    Button m_btnLook;
    @BindView(R.id.btn_param)
    Button m_btnParam;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.tv_done)
    TextView m_tvDone;
    @BindView(R.id.tv_refresh)
    TextView m_tvRefresh;

    private DialogBuilder dialog;
    private DeviceInfo selectedDevice;
    private String deviceAddress;
    private String deviceName;

    /**
     * Set only by handler message 99 and cleared by -99; onDestroy writes EMOFF only while it is
     * true.
     */
    private boolean connected = false;
    /**
     * Latches on the first EM reply that contains EMON; any EM reply after that is ignored.
     */
    private boolean emOn = false;
    /**
     * Latches on the first version reply whose checksum passes, so later 41 replies are ignored;
     * it is reset to false when the version is unknown or when the retries run out.
     */
    private boolean versionReceived = false;
    /**
     * Id cut from the EM? reply; it is sent again as EM<id> on each EM retry.
     */
    private String meterId = "";
    /**
     * One counter shared by the EM?, EM and version steps and reset to 2 when EM? or EM succeeds.
     * Each of these steps therefore gets two resends: 2, then 1, then 0 before the third failure
     * posts -9999.
     */
    private int retryCount = 2;
    private StringBuilder buffer = new StringBuilder();
    /**
     * Once a model has been seen, a later EM? reply without a model code is dropped instead of
     * being retried.
     */
    private boolean modelDetected = false;

    /**
     * Set by bus event 14 and cleared by 16; while it is true, refresh on the reading page shows a
     * toast instead of posting event 12.
     */
    private boolean lookBusy = false;  // look界面读数中
    /**
     * Set by event 15 and cleared by 17; it gates refresh on the parameter page the same way, for
     * event 13.
     */
    private boolean paramBusy = false;  // param界面参数查询读写中

    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetooth_details;
    }

    /**
     * The address and name arguments are stored only when the connect starts. BleClient.connect
     * reads the selectedDevice field rather than conDevice, which is why initData assigns
     * selectedDevice before calling this. Both failure paths, a failed link and a failed
     * BleClient.connect, end in handler message -99.
     */
    private void connectDevice(BleDevice conDevice, String address, String name) {
        BleManager.getInstance().connect(conDevice, new BleGattCallback() {
            @Override
            public void onStartConnect() {
                deviceAddress = address;
                deviceName = name;
                dialog.show();
            }

            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                // Results go through the handler, so dismissing the dialog and finishing happen in
                // handleMessage.
                handler.sendEmptyMessage(-99);
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {

            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt bluetoothGatt, int status) {
                if (BleClient.getInstance().connect(selectedDevice, (CApplication) getApplication())) {
                    handler.sendEmptyMessage(99);
                } else {
                    handler.sendEmptyMessage(-99);
                }
            }
        });
    }

    /**
     * Returning false lets Handler's own handleMessage run after this callback; codes not listed
     * here do nothing.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case -99:  // connection failed
                    connected = false;
                    dialog.dismiss();
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_failed), Toast.LENGTH_LONG, false);
                    // A failed connect always closes the screen, and onDestroy then disconnects
                    // (no EMOFF: there is no link).
                    finish();
                    break;
                case 99:  // connect success
                    connected = true;
                    dialog.dismiss();
                    // deviceAddress was set in onStartConnect, which runs before this message is
                    // sent.
                    app.appHelper.setDeviceAddress(deviceAddress);
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_success), Toast.LENGTH_LONG, true);
                    break;
                // Codes 0 to 2 equal the app.selectedIndex values, so callers send the index
                // itself as the message, as in the 41 and 205 branches.
                case 0:
                    m_tvTitle.setText(R.string.llv);
                    break;
                case  1:
                    m_tvTitle.setText(R.string.rlb);
                    break;
                case 2:
                    showWithList();
                    break;
                case -9999:  // meter did not answer
                    // Unlike -99, this leaves connected true, so onDestroy still writes EMOFF
                    // before it disconnects.
                    ToastUtil.show(getApplicationContext(), getString(R.string.open_fail), Toast.LENGTH_LONG, false);
                    finish();
                    break;
            }
            return false;
        }
    });

    /**
     * Lets the user choose between two modes when the model reply set selectedIndex to 2. Item 0
     * maps to index 0 and any other item to 1; the reading page then starts for that mode.
     */
    private void showWithList() {
        String[] strings = {getString(R.string.llv), getString(R.string.rlb)};
        new DialogBuilder
                .Builder().setContext(this).setTitle(getString(R.string.title_xzms)).setStyle(DialogBuilder.DialogStyle.Alert).setItems(strings).setOnItemClickListener(new DialogListener() {
            @Override
            public void onItemClick(Object dialog, int which) {
                // A which of -1 changes nothing: the title, the index and the event all stay as
                // they were.
                if (which != -1) {

                    m_tvTitle.setText(strings[which]);
                    if (which == 0) {
                        app.selectedIndex = 0;
                    } else {
                        app.selectedIndex = 1;
                    }
                    // Posted after selectedIndex is written, so a subscriber that reads
                    // app.selectedIndex sees the chosen mode.
                    EventBus.getDefault().post(new BusEvent<>(0));
                }
            }
        }).build().show();
    }

    /**
     * Codes 14 to 17 toggle the busy flags. Code 4 carries a BleMessage, and its command string
     * picks the handshake branch. Other codes do nothing here.
     */
    @Override
    public void onEvent(BusEvent bus) {
        switch (bus.getCode()) {
            case 14: {
                lookBusy = true;
                break;
            }
            case 15: {
                paramBusy = true;
                break;
            }
            // releasing lock
            case 16: {
                lookBusy = false;
                break;
            }
            case 17: {
                paramBusy = false;
                break;
            }

            // BLE response received
            case 4: {
                BleMessage mess = (BleMessage) bus.getData();
                Log.d("blueGet", mess.getData() + "  cmd:" + mess.getCommand());
                if (mess.getCommand().equals("EM?")) {
                    if (mess.getData().contains("Q53F") || mess.getData().contains("Q53H") || mess.getData().contains("Q53B")) {
                        retryCount = 2;
                        modelDetected = true;
                        // Checked in the order Q53F, Q53H, Q53B, so a reply that contains more
                        // than one code takes the first match.
                        if (mess.getData().contains("Q53F"))  // flow
                            app.selectedIndex = 0;
                        else if (mess.getData().contains("Q53H")) // hot
                            app.selectedIndex = 1;
                        else if (mess.getData().contains("Q53B"))
                            app.selectedIndex = 2;
                        // The id is the text after the first ':' up to the next space; for
                        // example, a reply "Q53F:1234 OK" gives 1234. A reply with no ':' makes
                        // index [1] throw.
                        meterId = mess.getData().split(":")[1].split(" ")[0];
                        try {
                            // UTF-8 is a charset every Java platform must support, so this
                            // getBytes does not throw and the catch only meets the checked
                            // exception.
                            BleClient.getInstance().writeCommand(("EM" + meterId).getBytes("utf-8"), "EM");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else if (!modelDetected) {
                        if (retryCount != 0) {
                            retryCount--;
                            try {
                                BleClient.getInstance().writeCommand("EM?".getBytes("utf-8"), "EM?");
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        } else {
                            emOn = false;
                            handler.sendEmptyMessage(-9999);
                            return;
                        }
                    }
                } else if (mess.getCommand().equals("EM")) {
                    // Only the first EMON reply advances to the version read.
                    if (!emOn) {
                        if (mess.getData().contains("EMON")) {
                            emOn = true;
                            retryCount = 2;
                            // The second argument is the same string the version branch below
                            // compares with getCommand.
                            BleClient.getInstance().writeCommand(BleCommands.readVersionCommand(), String.valueOf(41));
                        } else {
                            if (retryCount != 0) {
                                retryCount--;
                                try {
                                    // Resends the same EM<meterId> command; meterId is unchanged
                                    // since the EM? step.
                                    BleClient.getInstance().writeCommand(("EM" + meterId).getBytes("utf-8"), "EM");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                emOn = false;
                                handler.sendEmptyMessage(-9999);
                                return;
                            }
                        }
                    }
                } else if (mess.getCommand().equals(String.valueOf(41))) {
                    if (!versionReceived) {
                        // A reply that fails the checksum is retried. One that passes latches
                        // versionReceived, even if the version then turns out to be unknown.
                        if (BleDataUtils.verifyChecksum(mess.getData())) {
                            versionReceived = true;
                            // Characters 2 and 3 of the reply with spaces removed must read "41";
                            // for example, "01 41 0A" becomes "01410A" and yields "41". Otherwise
                            // app.meterVersion keeps whatever value it held before.
                            if (mess.getData().replace(" ", "").substring(2, 4).equals("41")) {
                                String hex = BleDataUtils.parseStringPayload(mess.getData());

                                app.meterVersion = BleDataUtils.getMeterVersion(hex);
                            }

                            // An unknown version ends the handshake with -9999 and clears
                            // versionReceived.
                            if (app.meterVersion != CApplication.MeterVersion.METER_VER_NONE) {
                                // This version skips the 205 read: it fixes the byte order at 1,
                                // forces the flow index, posts event 0 and sets the title through
                                // message 0.
                                if (app.meterVersion == CApplication.MeterVersion.METER_VER_Q70F_LATEST) {
                                    AppSettings.getInstance().setByteOrder(1);
                                    //默认显示flow界面
                                    app.selectedIndex = 0;
                                    EventBus.getDefault().post(new BusEvent<>(0));
                                    handler.sendEmptyMessage(app.selectedIndex);
                                    Log.d("blueGet", "FLOW");
                                } else {
                                    // 读取表显示单位
                                    BleClient.getInstance().writeCommand(BleCommands.buildCommand((byte) 4, 205, true, 0), String.valueOf(205));
                                }
                            } else {
                                versionReceived = false;
                                handler.sendEmptyMessage(-9999);
                            }
                        } else {
                            // Checksum failure: the version read is resent while retries remain,
                            // with the count reset to 2 at EMON.
                            if (retryCount != 0) {
                                retryCount--;
                                BleClient.getInstance().writeCommand(BleCommands.readVersionCommand(), String.valueOf(41));
                            } else {
                                versionReceived = false;
                                handler.sendEmptyMessage(-9999);
                            }
                        }
                    }
                } else if (mess.getCommand().equals(String.valueOf(205))) {
                    // Every outcome of this reply sets a byte order before the mode is applied; a
                    // bad checksum, or characters 2 and 3 other than "04", falls back to 1.
                    if (BleDataUtils.verifyChecksum(mess.getData())) {
                        //判断体表显示单位
                        String unit = "";
                        String func = mess.getData().replace(" ", "").substring(2, 4);
                        if (func.equals("04")) {
                            // The text is parsed as a double and truncated, so "2.0" gives byte
                            // order 2; text that is not numeric throws NumberFormatException.
                            unit = BleDataUtils.parseByModel(mess.getData(), 3);
                            Log.d("blutGetHex", unit);
                            AppSettings.getInstance().setByteOrder((int) Double.parseDouble(unit));
                        } else {
                            AppSettings.getInstance().setByteOrder(1);
                        }
                    } else {
                        AppSettings.getInstance().setByteOrder(1);
                    }
                    // Indexes 0 and 1 set the title and post event 0 at once. Index 2 sends
                    // message 2, which opens the chooser, and event 0 then waits for the user's
                    // pick in showWithList.
                    switch (app.selectedIndex) {
                        case 0:
                            handler.sendEmptyMessage(app.selectedIndex);
                            EventBus.getDefault().post(new BusEvent<>(0));
                            Log.d("blueGet", "FLOW");
                            break;
                        case 1:
                            handler.sendEmptyMessage(app.selectedIndex);
                            EventBus.getDefault().post(new BusEvent<>(0));
                            Log.d("blueGet", "HOT");
                            break;
                        case 2:
                            handler.sendEmptyMessage(app.selectedIndex);
                            break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The dialog is built before connectDevice because onStartConnect shows it, and selectedDevice
     * is assigned before the connect because the success callback reads it.
     */
    @Override
    public void initData() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Done starts hidden because page 0 is first; switchTab shows it only on the parameter
        // page.
        m_tvDone.setVisibility(View.GONE);
        m_tvDone.setText(R.string.sjdc);
        m_tvTitle.setText(getString(R.string.app_name) + " BLE");

        dialog = new DialogBuilder(getString(R.string.connect_bluetooth), getString(R.string.connenting), null, null, null, this, DialogBuilder.DialogStyle.Alert, null);

        List<Fragment> lists = new ArrayList<>();
        lists.add(0, BleLookFragment.newInstance(null));
        lists.add(1, BleParamListFragment.newInstance(null));

        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), lists));
        // A limit equal to the page count keeps both fragments alive when the tab changes, instead
        // of letting the pager destroy the page not shown.
        mViewPager.setOffscreenPageLimit(lists.size());
        mViewPager.addOnPageChangeListener(this);

        m_btnLook.setOnClickListener(this);
        m_btnParam.setOnClickListener(this);

        switchTab(currentPage);

        // BleMainActivity sets app.config just before it opens this screen.
        selectedDevice = app.config;
        connectDevice(selectedDevice.bleDevice, selectedDevice.address, selectedDevice.name);

        m_tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done is visible only on the parameter page, so this event is posted from there.
                EventBus.getDefault().post(new BusEvent<>(1));
            }
        });

        // refresh the current page
        m_tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == 1) {  // param page
                    if (paramBusy) {
                        ToastUtil.show(BleDatilsNewActivity.this, getResources().getString(R.string.txt_param_loading));
                        return;
                    }
                    // refrush param page
                    EventBus.getDefault().post(new BusEvent<>(13));
                } else {
                    if (lookBusy) {
                        ToastUtil.show(BleDatilsNewActivity.this, getResources().getString(R.string.txt_look_loading));
                        return;
                    }
                    // refrush reading page
                    EventBus.getDefault().post(new BusEvent<>(12));
                }
            }
        });
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Swipes change the page without calling switchTab, so this keeps the refresh target
        // right; only switchTab repaints the buttons and toggles Done.
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_look:
                switchTab(0);
                break;
            case R.id.btn_param:
                switchTab(1);
                break;
        }
    }

    /**
     * The parameter shadows the field, so the field is written through this.currentPage. Values
     * other than 0 and 1 change nothing.
     */
    private void switchTab(int currentPage) {
        switch (currentPage) {
            case 0:
                mViewPager.setCurrentItem(0);
                this.currentPage = 0;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.colorMain));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.grey));

                m_tvDone.setVisibility(View.GONE);

                break;
            case 1:
                mViewPager.setCurrentItem(1);
                this.currentPage = 1;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.grey));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.colorMain));

                m_tvDone.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // EMOFF is written before disconnect, while the link is still up; a screen that never
        // connected has no link to write to.
        if (selectedDevice != null) {
            try {
                if (connected) {
                    BleClient.getInstance().writeCommand("EMOFF".getBytes("utf-8"), "EMOFF");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Runs whether or not the connect succeeded, as long as a device was chosen.
            BleManager.getInstance().disconnect(selectedDevice.bleDevice);
        }
        super.onDestroy();
    }
}
