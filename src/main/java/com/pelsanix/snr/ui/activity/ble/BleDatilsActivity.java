/*
 * Hosts a two-page screen for a BLE device (readings and parameter list) and runs its connection
 * and start-up exchange. initData builds the pages and connects through BleManager; the callbacks
 * post to messageHandler, which changes the UI on the activity's thread, and success hands
 * deviceInfo to BleClient. Device replies reach onEvent as bus events with code 4 and follow a set
 * order: the EM? reply names the model and version, the EM reply must contain EMON, and the reply
 * to 205 sets the byte order and reports the model. Buttons and swipes both go through switchPage;
 * onDestroy disconnects.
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

import bluetooth.BleManager;
import callback.BleGattCallback;
import exception.BleException;

import com.clj.fastble.data.BleDevice;
import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr.base.ViewPagerAdapter;
import com.pelsanix.snr.ui.fragment.ble.BleLookFragment;
import com.pelsanix.snr.ui.fragment.ble.BleParamListFragment;
import com.pelsanix.snr1.R;

import dialog.DialogBuilder;
import dialog.DialogListener;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;

import model.BleMessage;
import model.DeviceInfo;

import settings.AppSettings;

import util.ToastUtil;

public class BleDatilsActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {

    @BindView(R.id.btn_look)
    Button m_btnLook;
    @BindView(R.id.btn_param)
    Button m_btnParam;
    @BindView(R.id.tv_done)
    TextView m_tvDone;
    @BindView(R.id.tv_refresh)
    TextView m_tvRefresh;
    @BindView(R.id.viewpager)
    ViewPager mViewPager;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    /**
     * Page shown, 0 for readings or 1 for parameters; the refresh label and the page buttons read
     * it.
     */
    int currentPage = 0;

    private String deviceName;
    private String deviceAddress;
    /**
     * Set by handler messages 99 and -99; onDestroy sends EMOFF only while it is true.
     */
    private boolean isConnected = false;
    private DialogBuilder loadingDialog;
    private DeviceInfo deviceInfo;
    /**
     * Becomes true on the first EM reply containing EMON, after which further EM replies are
     * ignored; running out of retries resets it.
     */
    private boolean isSending = false;
    /**
     * Taken from the EM? reply and sent back as "EM" + version, both on the first try and on EM
     * retries.
     */
    private String version = "";
    /**
     * Retries left, shared by the EM? and EM stages and reset to 2 when a known model is seen.
     * Example: from 2, two unrecognized EM? replies each resend EM? (2 to 1, 1 to 0), and a third
     * posts -9999.
     */
    private int retryCount = 2;
    private StringBuilder responseBuffer = new StringBuilder();
    /**
     * Set once a known model appears in an EM? reply; after that, unrecognized EM? replies neither
     * retry nor fail.
     */
    private boolean isVerified = false;

    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // -9999 follows exhausted retries; 0 and 1 set the title for the model; 2 asks the
            // user to choose; 99 and -99 follow connect success and failure.
            switch (msg.what) {
                case -9999:
                    ToastUtil.show(getApplicationContext(), getString(R.string.open_fail), Toast.LENGTH_LONG, false);
                    finish();
                    break;
                case 0:
                    m_tvTitle.setText(R.string.llv);
                    break;
                case 1:
                    m_tvTitle.setText(R.string.rlb);
                    break;
                case 2:
                    final String[] items = {getString(R.string.llv), getString(R.string.rlb)};
                    new DialogBuilder.Builder().setContext(BleDatilsActivity.this)
                            .setTitle(getString(R.string.title_xzms))
                            .setStyle(DialogBuilder.DialogStyle.Alert)
                            .setItems(items)
                            .setOnItemClickListener(new DialogListener() {
                                @Override
                                public void onItemClick(Object dialog, int position) {
                                    // Position -1 means no item was chosen and changes nothing. A
                                    // choice stores 0 or 1 in app.selectedIndex and posts bus
                                    // event 0, the same event models 0 and 1 post directly.
                                    if (position != -1) {
                                        m_tvTitle.setText(items[position]);
                                        if (position == 0) {
                                            app.selectedIndex = 0;
                                        } else {
                                            app.selectedIndex = 1;
                                        }
                                        EventBus.getDefault().post(new BusEvent<Integer>(0));
                                    }
                                }

                            }).build().show();
                    break;
                case 99:
                    isConnected = true;
                    loadingDialog.dismiss();
                    // Stores the connected address in appHelper; with isConnected now true,
                    // onDestroy will send EMOFF.
                    app.appHelper.setDeviceAddress(deviceAddress);
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_success), Toast.LENGTH_LONG, true);
                    break;
                case -99:
                    isConnected = false;
                    loadingDialog.dismiss();
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_failed), Toast.LENGTH_LONG, false);
                    // A failed connection closes the screen; onDestroy still calls disconnect
                    // because deviceInfo is already set.
                    finish();
                    break;

            }
            return false;
        }
    });

    /**
     * onConnectFail posts -99. onConnectSuccess posts 99, then hands deviceInfo to BleClient.
     * onStartConnect records the address and name.
     */
    private void connectDevice(BleDevice bleDevice, final String address, final String name) {
        BleManager.getInstance().connect(bleDevice, new BleGattCallback() {
            @Override
            public void onConnectFail(BleDevice bleDevice, BleException exception) {
                messageHandler.sendEmptyMessage(-99);
            }

            @Override
            public void onStartConnect() {
                deviceAddress = address;
                deviceName = name;
                loadingDialog.show();
            }

            @Override
            public void onDisConnected(boolean isActiveDisConnected, BleDevice bleDevice, BluetoothGatt gatt, int status) {
            }

            @Override
            public void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status) {
                messageHandler.sendEmptyMessage(99);
                BleClient.getInstance().connect(deviceInfo, (CApplication) getApplication());
            }
        });
    }

    /**
     * Shows page index, highlights its button and shows tv_done on the parameter page only.
     * currentPage is the page shown, whether a button or a swipe (onPageSelected) got there.
     */
    private void switchPage(int index) {
        switch (index) {
            case 0:
                mViewPager.setCurrentItem(0);
                currentPage = 0;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.colorMain));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.grey));
                m_tvDone.setVisibility(View.GONE);
                break;
            case 1:
                mViewPager.setCurrentItem(1);
                currentPage = 1;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.grey));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.colorMain));
                m_tvDone.setVisibility(View.VISIBLE);
                break;
        }
    }


    @Override
    public void onEvent(BusEvent event) {
        // Only code 4 is acted on. The branches match the reply's command text against the tags
        // this class passes to writeCommand: EM?, EM and 205.
        switch (event.getCode()) {
            case 4:
                BleMessage message = (BleMessage) event.getData();
                Log.d("blueGet", message.getData() + "  cmd:" + message.getCommand());
                //读取版本
                if (message.getCommand().equals("EM?")) {
                    // Q53F, Q53H and Q53B are the known models, tested in that order and mapped to
                    // app.selectedIndex 0, 1 and 2.
                    if (message.getData().contains("Q53F") || message.getData().contains("Q53H") || message.getData().contains("Q53B")) {
                        retryCount = 2;
                        isVerified = true;
                        if (message.getData().contains("Q53F")) {
                            //分配种类
                            app.selectedIndex = 0;
                        } else if (message.getData().contains("Q53H")) {
                            app.selectedIndex = 1;
                        } else if (message.getData().contains("Q53B")) {
                            app.selectedIndex = 2;
                        }
                        // The reply must contain ':'. version is the text after the first ':' up
                        // to the next space, so "a:b c" gives "b"; without ':' the index access
                        // throws.
                        version = message.getData().split(":")[1].split(" ")[0];
                        try {
                            BleClient.getInstance().writeCommand(("EM" + version).getBytes("utf-8"), "EM");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Unknown model before any was verified: resend EM? while retries remain,
                        // then post -9999 so the screen closes.
                        if (!isVerified) {
                            if (retryCount != 0) {
                                retryCount--;
                                try {
                                    BleClient.getInstance().writeCommand("EM?".getBytes("utf-8"), "EM?");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isSending = false;
                                messageHandler.sendEmptyMessage(-9999);
                            }
                        }
                    }
                } else if (message.getCommand().equals("EM")) {
                    // EMON moves on to the 205 read, sent with the tag "205" so its reply lands in
                    // the last branch; any other text resends EM + version while retries remain.
                    if (!isSending) {
                        if (message.getData().contains("EMON")) {
                            isSending = true;
                            BleClient.getInstance().writeCommand(BleCommands.buildCommand((byte) 4, 205, true, 0), String.valueOf(205));
                        } else {
                            if (retryCount != 0) {
                                retryCount--;
                                try {
                                    BleClient.getInstance().writeCommand(("EM" + version).getBytes("utf-8"), "EM");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                isSending = false;
                                messageHandler.sendEmptyMessage(-9999);
                            }
                        }
                    }
                } else if (message.getCommand().equals(String.valueOf(205))) {
                    //这里传回的是读取的结果
                    if (BleDataUtils.verifyChecksum(message.getData())) {
                        // Spaces are removed and characters 2 and 3 taken, the second byte: "01 04
                        // ..." becomes "0104..." and func "04". Only then is a value decoded with
                        // parseByModel(…, 3), parsed as a double and truncated to int for the byte
                        // order.
                        String func = message.getData().replace(" ", "").substring(2, 4);
                        if (func.equals("04")) {
                            String decodeString = BleDataUtils.parseByModel(message.getData(), 3);
                            Log.d("blutGetHex", decodeString);
                            AppSettings.getInstance().setByteOrder((int) Double.parseDouble(decodeString));
                        } else {
                            // A reply with another function code, or one failing the checksum,
                            // falls back to byte order 1.
                            AppSettings.getInstance().setByteOrder(1);
                        }
                    } else {
                        AppSettings.getInstance().setByteOrder(1);
                    }
                    // Models 0 and 1 post bus event 0 and set the title. Model 2 posts what=2,
                    // which opens the selection dialog.
                    switch (app.selectedIndex) {
                        case 0:
                            //读取到FLOW
                            EventBus.getDefault().post(new BusEvent<Integer>(0));
                            messageHandler.sendEmptyMessage(app.selectedIndex);
                            Log.d("blueGet", "FLOW");
                            break;
                        case 1:
                            //读取到HOT
                            EventBus.getDefault().post(new BusEvent<Integer>(0));
                            messageHandler.sendEmptyMessage(app.selectedIndex);
                            Log.d("blueGet", "HOT");
                            break;
                        case 2:
                            //显示选择热表/流量计对话框
                            messageHandler.sendEmptyMessage(app.selectedIndex);
                            break;
                    }
                }
                break;
        }
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Swipes reach switchPage as well, keeping currentPage and the button colors in step with
        // the page shown.
        switchPage(position);
    }

    @Override
    public void initData() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_tvDone.setVisibility(View.GONE);
        m_tvDone.setText(R.string.sjdc);
        m_tvTitle.setText(getString(R.string.app_name) + " BLE");
        // Built before connectDevice is called below, since onStartConnect shows it and messages
        // 99 and -99 dismiss it.
        loadingDialog = new DialogBuilder(getString(R.string.connect_bluetooth),
                getString(R.string.connenting), null, null, null, this,
                DialogBuilder.DialogStyle.Alert, null);
        List<Fragment> fragments = new ArrayList<Fragment>();
        fragments.add(0, BleLookFragment.newInstance(null));
        fragments.add(1, BleParamListFragment.newInstance(null));
        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), fragments));
        // The limit equals the page count, so neither fragment is dropped while the other page is
        // shown.
        mViewPager.setOffscreenPageLimit(fragments.size());
        mViewPager.addOnPageChangeListener(this);
        m_btnLook.setOnClickListener(this);
        m_btnParam.setOnClickListener(this);
        switchPage(currentPage);
        // app.config must already hold the device; its bleDevice, address and name start the
        // connection.
        deviceInfo = app.config;
        connectDevice(deviceInfo.bleDevice, deviceInfo.address, deviceInfo.name);
        m_tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Done posts bus event 1; switchPage shows it only on the parameter page.
                EventBus.getDefault().post(new BusEvent<Integer>(1));
            }
        });

        m_tvRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPage == 0) {
                    // 12 refreshes the readings page, 13 the parameter page.
                    EventBus.getDefault().post(new BusEvent<Integer>(12));
                } else {
                    EventBus.getDefault().post(new BusEvent<Integer>(13));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Each button switches only when the other page is shown, so tapping the current page's
        // button does nothing.
        switch (v.getId()) {
            case R.id.btn_look:
                if (currentPage == 1) {
                    switchPage(0);
                }
                break;
            case R.id.btn_param:
                if (currentPage == 0) {
                    switchPage(1);
                }
                break;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetooth_details;
    }

    @Override
    protected void onDestroy() {
        // Once initData has set deviceInfo the device is disconnected; EMOFF goes out only on a
        // connection that succeeded, since BleClient has no device before the first one.
        if (deviceInfo != null) {
            if (isConnected) {
                try {
                    BleClient.getInstance().writeCommand("EMOFF".getBytes("utf-8"), "EMOFF");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            BleManager.getInstance().disconnect(deviceInfo.bleDevice);
        }
        super.onDestroy();
    }

}
