/*
 * Scans for Bluetooth Classic devices, connects to one over an RFCOMM socket and shows whether a
 * link is up. Startup requests permissions, and once they are granted startScan begins discovery.
 * scanReceiver collects each new device into two parallel lists. It connects at once when a device
 * matches the address saved after the last successful connect; otherwise it offers the list when
 * discovery ends. connectToDevice opens the socket on a background thread and reports through
 * messageHandler, which updates the status text and saves the address on the main thread.
 */
package com.pelsanix.snr.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dialog.DialogBuilder;
import dialog.DialogListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import util.ToastUtil;

/**
 * 扫描连接类
 */

public class MainNewActivity extends AppBaseActivity {
    @BindView(R.id.tv_status)
    TextView m_tvStatus;

    @BindView(R.id.btn_test)
    Button m_btnTest;
    /**
     * Standard Serial Port Profile service UUID, used in connectToDevice to open the RFCOMM
     * socket.
     */
    UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Labels of the form name|address, used both as list items and to skip devices already seen.
     * showDeviceList uses one click index for both lists, so a label's position must match its
     * device's position in foundDevices.
     */
    ArrayList<String> deviceLabels = new ArrayList<>();
    ArrayList<BluetoothDevice> foundDevices = new ArrayList<>();
    /**
     * While false, a found device whose address equals the saved one is connected without showing
     * the list.
     */
    private boolean autoConnectDisabled = false;
    /**
     * Cleared once an auto-connect starts, so the discovery-finished broadcast then neither
     * dismisses the scan dialog nor opens the device list.
     */
    private boolean showListAfterScan = true;
    /**
     * Shared socket, set by connectToDevice; the test button reads and writes through it after a
     * successful connect.
     */
    BluetoothSocket bluetoothSocket;
    /**
     * Set from the socket in connectToDevice before connect() is called.
     */
    static InputStream btInputStream;
    static OutputStream btOutputStream;

    private DialogBuilder connectDialog;
    private DialogBuilder scanDialog;
    private BluetoothAdapter bluetoothAdapter;

    private String targetName = "";
    private String targetAddress = "";
    /**
     * Written only by messageHandler on the main thread. It gates the test button, stops an
     * auto-connect while a link is up, and keeps the status text when the list is cancelled.
     */
    private boolean connected = false;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initData() {
        // Both dialogs are built once and reused, shown and dismissed by the scan and connect
        // steps.
        connectDialog = new DialogBuilder("连接蓝牙", "连接中...", null, null, null, this, DialogBuilder.DialogStyle.Alert,null);
        scanDialog = new DialogBuilder("搜索蓝牙", "搜索中...", null, null, null, this, DialogBuilder.DialogStyle.Alert,null );
        // Scanning starts only from the permission result, through onPermissionResult.
        requestPermissions();

        m_btnTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(connected){
                    // The read waits for the device, so it runs on a thread of its own and the UI
                    // stays live.
                    new Thread(() -> {
                        try {
                            // Streams come from the shared socket, which exists only after
                            // connectToDevice has run.
                            OutputStream os = bluetoothSocket.getOutputStream();
                            InputStream is = bluetoothSocket.getInputStream();
                            if(os != null){
                                os.write("EM1234".getBytes("UTF-8"));
                                os.flush();
                                Log.d("blueGet", "isSend");
                                // read() blocks until the device sends its first byte; available()
                                // then gives how many more are already buffered. The buffer holds
                                // the first byte plus those, so 5 waiting bytes give a 6-byte
                                // buffer.
                                int firstByte = is.read();
                                int len = is.available();
                                byte buffer[] = new byte[len+1];
                                buffer[0] = (byte)firstByte;
                                is.read(buffer,1,len);
                                Log.d("blueGet", new String(buffer,"utf-8"));
                            }
                        }catch (IOException e){
                            e.printStackTrace();
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }).start();

                }
            }
        });
    }

    /**
     * One receiver handles the broadcasts registered in startScan and branches on the action.
     */
    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BluetoothDevice.ACTION_FOUND)) {
                //取出当前搜出的设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Name and address joined with '|', which showDeviceList splits apart again. A
                // device with no name gives the text "null" before the bar.
                String deviceInfo = device.getName()+"|"+ device.getAddress();
                Log.d("BluetoothName", deviceInfo);    // 获得蓝牙名称
                // Duplicates are judged by the whole label, so a device reported again with the
                // same name and address is added only once per scan.
                if(!deviceLabels.contains(deviceInfo)) {
                    //排除重复选项，加入蓝牙设备
                    foundDevices.add(device);
                    deviceLabels.add(deviceInfo);
                    if(!autoConnectDisabled){
                        // Address stored by messageHandler after the last successful connect; a
                        // match connects without waiting for discovery to end.
                        String savedAddress = app.appHelper.getDeviceAddress();
                        if(savedAddress.equals(device.getAddress())){
                            scanDialog.dismiss();
                            if(!connected){
                                // A running discovery slows the connect down or breaks it.
                                bluetoothAdapter.cancelDiscovery();
                                connectToDevice(device, device.getAddress(), device.getName());
                                showListAfterScan = false;
                            }
                        }
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d("Bluetooth","搜索蓝牙设备");
                if(showListAfterScan){
                    scanDialog.dismiss();
                    // When nothing was found, the status goes back to not connected and a toast is
                    // shown instead of an empty list.
                    if(deviceLabels.size() == 0){
                        m_tvStatus.setText("未连接");
                        ToastUtil.show(getApplicationContext(), "未找到蓝牙信息", Toast.LENGTH_LONG, false);
                    }else {
                        showDeviceList();
                    }
                }
            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                // This branch is reached only when startScan had to switch the adapter on and
                // registered for state changes.
                bluetoothAdapter.startDiscovery();
            }
        }
    };
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // 99 and -99 are posted by the connect thread in connectToDevice. Handling them here
            // keeps view and dialog changes on the main thread, where the activity and this
            // Handler are created.
            switch (msg.what) {
                case 99:
                    //successful
                    connected = true;
                    connectDialog.dismiss();
                    // The saved address lets the next scan auto-connect to this device.
                    app.appHelper.setDeviceAddress(targetAddress);
                    m_tvStatus.setText("已连接");
                    ToastUtil.show(getApplicationContext(), "蓝牙连接成功", Toast.LENGTH_LONG, true);
                    break;
                case -99:
                    Log.d("Bluetooth", "蓝牙连接失败");
                    connected = false;
                    connectDialog.dismiss();
                    m_tvStatus.setText("未连接");
                    ToastUtil.show(getApplicationContext(), "蓝牙连接失败", Toast.LENGTH_LONG, false);
                    //failed
                    break;
            }
            return false;
        }
    });

    /**
     * address and name are kept in fields for the result handler; the device object itself opens
     * the socket.
     */
    private void connectToDevice(final BluetoothDevice device, String address, String name) {
        targetAddress = address;
        targetName = name;
        connectDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Stored in the shared field before connecting, so the failure path can close
                    // it and the test button can use it after success.
                    bluetoothSocket = device.createRfcommSocketToServiceRecord(sppUuid);
                    btInputStream = bluetoothSocket.getInputStream();
                    btOutputStream = bluetoothSocket.getOutputStream();
                    // connect() blocks until the link is up or fails, which is why this runs off
                    // the main thread. Any exception, including one from socket creation, takes
                    // the failure path.
                    bluetoothSocket.connect();
                    messageHandler.sendEmptyMessage(99);
                } catch (Exception e) {
                    e.printStackTrace();
                    // The failed socket is released; a later attempt creates its own.
                    try {
                        if (bluetoothSocket != null) bluetoothSocket.close();
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    messageHandler.sendEmptyMessage(-99);
                }
            }
        }).start();
    }


    //弹出蓝牙列表
    private void showDeviceList(){
        // An empty list opens no dialog.
        if(deviceLabels.size() == 0) return;
        String[] items = new String[deviceLabels.size()];
        for(int i=0; i<deviceLabels.size(); i++){
            items[i] = deviceLabels.get(i);
        }
        new DialogBuilder.Builder()
                .setContext(this)
                .setTitle("蓝牙列表")
                .setStyle(DialogBuilder.DialogStyle.Alert)
                .setItems(items)
                .setOnItemClickListener(new DialogListener() {
                    @Override
                    public void onItemClick(Object param, int which) {
                        // -1 is the cancel button
                        if (which != -1) {
                            // split takes a regex, so the bar is escaped. "name|address" gives the
                            // name at 0 and the address at 1.
                            String[] deviceInfo = deviceLabels.get(which).split("\\|");
                            // which indexes both foundDevices and deviceLabels.
                            connectToDevice(foundDevices.get(which), deviceInfo[1], deviceInfo[0]);
                        } else {
                            if (!connected) m_tvStatus.setText("未连接");
                        }
                    }
                })
                .setCancelText("取消连接")
                .build()
                .show();
    }
    private void startScan(){
        // Emptying the labels restarts the duplicate check and the list for this scan.
        deviceLabels.clear();
        m_tvStatus.setText("连接中...");
        scanDialog.show();
        // getDefaultAdapter is static, so this works even while the field is still null.
        bluetoothAdapter = bluetoothAdapter.getDefaultAdapter();
        if(!bluetoothAdapter.isEnabled()){
            bluetoothAdapter.enable();
            // Turning on takes a while and discovery fails until then, so it starts again once
            // the adapter reports STATE_ON.
            registerReceiver(scanReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // One receiver is registered per action with separate filters; onReceive branches on the
        // action.
        registerReceiver(scanReceiver, filter);
        //注册一个广播用于接收搜索结束的通知
        filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(scanReceiver, filter);
        //如果当前有进行蓝牙搜索，需要取消
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }
        //开始搜寻
        bluetoothAdapter.startDiscovery();
    }

    private void requestPermissions() {
        // RxPermissions emits a single true only when every listed permission is granted,
        // otherwise false.
        new RxPermissions(this)
                .request(Manifest.permission.BLUETOOTH,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                .subscribe(granted -> onPermissionResult(granted));
    }

    private void onPermissionResult(Boolean granted) throws Exception {
        if (granted) {
            startScan();
        } else {
            showPermissionDialog();
        }
    }

    private void exitActivity(){
        finish();
    }

    /**
     * Not cancelable, so the user must choose: agree asks for the permissions again, refuse closes
     * the activity.
     */
    private void showPermissionDialog() {//没有权限弹出dialog
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.dialog_title_tip))
                .setMessage(getString(R.string.app_grant_permissions))
                .setNegativeButton(R.string.refuse, (dialog, which) -> onRefuseClick(dialog, which))
                .setPositiveButton(R.string.agree, (dialog, which) -> onAgreeClick(dialog, which))
                .create()
                .show();
    }

    private void onAgreeClick(DialogInterface dialogInterface, int which) {
        requestPermissions();
    }

    private void onRefuseClick(DialogInterface dialogInterface, int which) {
        exitActivity();
    }

    @Override
    protected void onDestroy() {
        // scanReceiver is registered only once a scan has started, which sets bluetoothAdapter.
        if (bluetoothAdapter != null) {
            // Releases the receiver so no broadcast reaches the activity after it is destroyed.
            unregisterReceiver(scanReceiver);
        }
        super.onDestroy();
    }

}
