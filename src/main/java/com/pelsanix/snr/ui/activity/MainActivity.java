/*
 * Finds a Bluetooth device by classic discovery, opens an RFCOMM socket to it, and sends a test
 * request over that socket. Once permissions are granted, startDiscovery registers
 * discoveryReceiver, which collects found devices under "name|address" keys. A device whose
 * address matches the one stored after an earlier successful connection is connected at once;
 * otherwise the collected list is offered in a picker when discovery ends. connect runs the
 * blocking socket connect on a worker thread and reports the outcome to messageHandler as 99 or
 * -99, which updates the dialogs, the status text and the connected flag on the main thread. The
 * test button works only after that flag is set.
 */
package com.pelsanix.snr.ui.activity;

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

public class MainActivity extends AppBaseActivity
{
    @BindView(R.id.tv_status)
    TextView m_tvStatus;
    @BindView(R.id.btn_test)
    Button m_btnTest;

    /**
     * Null until startDiscovery first runs; onDestroy uses that null to tell whether
     * discoveryReceiver was ever registered.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Replaced by each connect on its worker thread and read by the test button's thread, so both
     * see the socket of the most recent attempt.
     */
    BluetoothSocket socket;

    static InputStream btInputStream;
    static OutputStream btOutputStream;
    /**
     * Service UUID handed to createRfcommSocketToServiceRecord for every connection attempt.
     */
    UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Filled side by side in onReceive, so the key at one index describes the device at the same
     * index in devices; showDeviceList looks up both with the picked row's index.
     */
    ArrayList<String> deviceNames = new ArrayList<String>();
    ArrayList<BluetoothDevice> devices = new ArrayList<BluetoothDevice>();
    private String deviceAddress;
    private String deviceName;
    /**
     * Set and cleared only by messageHandler; it gates the test button, blocks a second automatic
     * connect, and decides whether cancelling the picker resets the status.
     */
    private boolean connected = false;
    private boolean deviceSelected = false;
    /**
     * Cleared when an automatic connect starts, so the finished discovery no longer opens the
     * picker over it.
     */
    private boolean showDeviceList = true;

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_main;
    }

    @Override
    public void initData()
    {
        // Both dialogs are built before askPermissions, because a grant leads to startDiscovery,
        // which shows searchDialog.
        connectDialog = new DialogBuilder("连接蓝牙", "连接中...", null, null, null, this, DialogBuilder.DialogStyle.Alert, null);
        searchDialog = new DialogBuilder("搜索蓝牙", "搜索中...", null, null, null, this, DialogBuilder.DialogStyle.Alert, null);
        askPermissions();

        m_btnTest.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Without a connection the click is ignored.
                if (connected)
                {
                    // The read below waits until the device sends at least one byte, so it runs on
                    // a thread of its own and the UI stays live.
                    new Thread(() ->
                    {
                        try
                        {
                            // The streams come from the current socket on each click, so a newer
                            // connection is picked up without further setup.
                            OutputStream outputStream = socket.getOutputStream();
                            InputStream inputStream = socket.getInputStream();
                            if (outputStream != null)
                            {
                                // "EM1234" gives six bytes in UTF-8; flush pushes them out before
                                // the read starts.
                                outputStream.write(("EM1234").getBytes("UTF-8"));
                                outputStream.flush();
                                Log.d("blueGet", "isSend");

                                // Block for the first byte, then read whatever else has arrived
                                int firstByte = inputStream.read();
                                // available() counts the bytes already received after the first.
                                // If a five-byte reply has fully arrived, read() takes one, len is
                                // 4 and the buffer holds all 5 bytes; bytes arriving after this
                                // call stay in the stream.
                                int len = inputStream.available();
                                byte[] buffer = new byte[len + 1];
                                buffer[0] = (byte) firstByte;
                                inputStream.read(buffer, 1, len);
                                // The reply is decoded as UTF-8 only to be logged.
                                Log.d("blueGet", new String(buffer, "utf-8"));
                            }
                        }
                        catch (IOException e)
                        {
                            // Errors are only printed; connected and the status text stay as they
                            // were.
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }).start();
                }
            }
        });
    }


    /**
     * Both are created in initData and shown or dismissed from the search, the receiver and
     * messageHandler.
     */
    private DialogBuilder connectDialog;
    private DialogBuilder searchDialog;

    /**
     * Records address and name first, so messageHandler can store the address once the worker
     * thread reports success. Views are touched only through messageHandler, since the connect
     * runs off the main thread.
     */
    private void connect(final BluetoothDevice device, String address, String name)
    {
        deviceAddress = address;
        deviceName = name;

        connectDialog.show();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    socket = device.createRfcommSocketToServiceRecord(sppUuid);
                    btInputStream = socket.getInputStream();
                    btOutputStream = socket.getOutputStream();
                    // Blocks until the link is up or throws; any exception lands in the catch and
                    // is reported as -99.
                    socket.connect();
                    messageHandler.sendEmptyMessage(99);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // The failed socket is released; a later attempt creates its own.
                    try
                    {
                        if (socket != null)
                        {
                            socket.close();
                        }
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    messageHandler.sendEmptyMessage(-99);
                }
            }
        }).start();
    }

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Serves as both the dedup key and the picker label; a device without a name gives
                // "null|" followed by its address.
                String bluetoothName = device.getName() + "|" + device.getAddress();
                Log.d("BluetoothName", bluetoothName);

                // Discovery can report one device several times; a key already seen adds nothing.
                if (!deviceNames.contains(bluetoothName))
                {
                    devices.add(device);
                    deviceNames.add(bluetoothName);
                    // Reconnect directly to the previously connected device
                    if (!deviceSelected && app.appHelper.getDeviceAddress().equals(device.getAddress()))
                    {
                        searchDialog.dismiss();
                        // Skipped once an earlier connect has succeeded. A running discovery
                        // slows the connect down or breaks it, so it is cancelled first.
                        if (!connected)
                        {
                            bluetoothAdapter.cancelDiscovery();
                            connect(device, device.getAddress(), device.getName());
                            showDeviceList = false;
                        }
                    }
                }

            }
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            {
                Log.d("Bluetooth", "搜索蓝牙设备");
                // False once an automatic connect has begun, in which case the picker is not
                // shown.
                if (showDeviceList)
                {
                    searchDialog.dismiss();
                    // An empty scan resets the status and shows a toast instead of an empty
                    // picker.
                    if (deviceNames.size() == 0)
                    {
                        m_tvStatus.setText("未连接");
                        ToastUtil.show(getApplicationContext(), "未找到蓝牙信息", Toast.LENGTH_LONG, false);
                    }
                    else
                    {
                        showDeviceList();
                    }
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
            {
                // Reached only when the receiver was registered for state changes, which
                // startDiscovery does when the adapter was off.
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    /**
     * Shows the collected keys in a picker and connects to the chosen one. Example: picking row 2
     * whose key is "Dev|AA:BB:CC:DD:EE:FF" connects devices.get(2) with address
     * "AA:BB:CC:DD:EE:FF" and name "Dev".
     */
    private void showDeviceList()
    {
        if (deviceNames.size() == 0)
        {
            return;
        }
        String[] items = new String[deviceNames.size()];
        for (int i = 0; i < deviceNames.size(); i++)
        {
            items[i] = deviceNames.get(i);
        }
        new DialogBuilder.Builder().setContext(this).setTitle("蓝牙列表")
                .setStyle(DialogBuilder.DialogStyle.Alert).setItems(items)
                .setOnItemClickListener(new DialogListener()
                {
                    @Override
                    public void onItemClick(Object param, int which)
                    {
                        // -1 is reported for the cancel button
                        if (which != -1)
                        {
                            String deviceName = deviceNames.get(which);
                            // split takes a regular expression, where a bare bar means
                            // alternation, so it is escaped.
                            final String[] deviceInfo = deviceName.split("\\|");
                            connect(devices.get(which), deviceInfo[1], deviceInfo[0]);
                        }
                        else if (!connected)
                        {
                            // Cancelling leaves the status alone when a connection already exists.
                            m_tvStatus.setText("未连接");
                        }
                    }
                }).setCancelText("取消连接").build().show();
    }

    /**
     * Resets the name list, shows the searching status and dialog, turns the adapter on if it is
     * off, registers discoveryReceiver for found and finished broadcasts, then starts a new scan.
     */
    private void startDiscovery()
    {
        deviceNames.clear();
        m_tvStatus.setText("连接中...");
        searchDialog.show();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!bluetoothAdapter.isEnabled())
        {
            bluetoothAdapter.enable();
            // Turning on takes a while and discovery fails until then, so it starts again once
            // the adapter reports STATE_ON.
            registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(discoveryReceiver, deviceFoundFilter);
        IntentFilter dicoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, dicoveryFinishedFilter);
        // A scan already running is stopped before this one starts.
        if (bluetoothAdapter.isDiscovering())
        {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
    }

    /**
     * Built on the main thread along with the activity, so results posted from connect's worker
     * thread are handled where views may be changed. 99 means success and -99 failure.
     */
    private Handler messageHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case 99:
                    connected = true;
                    connectDialog.dismiss();
                    // Saved so the next discovery can reconnect to this device without the picker.
                    app.appHelper.setDeviceAddress(deviceAddress);
                    m_tvStatus.setText("已连接");
                    ToastUtil.show(getApplicationContext(), "蓝牙连接成功", Toast.LENGTH_LONG, true);
                    break;
                case -99:
                    Log.d("Bluetooth", "蓝牙连接失败");
                    connected = false;
                    connectDialog.dismiss();
                    m_tvStatus.setText("未连接");
                    ToastUtil.show(getApplicationContext(), "蓝牙连接失败", Toast.LENGTH_LONG, false);
                    break;
            }
            // Returning false passes the message on to Handler's own handleMessage, which this
            // plain Handler leaves empty.
            return false;
        }
    });

    /**
     * RxPermissions emits one Boolean, true only when all five permissions are granted.
     */
    private void askPermissions()
    {
        new RxPermissions(this).request(android.Manifest.permission.BLUETOOTH,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(b -> handlePermissionResult(b));
    }

    private void exitApp()
    {
        finish();
    }

    /**
     * Not cancellable, so the user must choose: refuse finishes the activity, agree asks for the
     * permissions again, and this repeats until they are granted or refused.
     */
    private void showPermissionDialog()
    {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.dialog_title_tip))
                .setMessage(getString(R.string.app_grant_permissions))
                .setNegativeButton(R.string.refuse, (dialog, which) -> onRefuseClicked(dialog, which))
                .setPositiveButton(R.string.agree, (dialog, which) -> onAgreeClicked(dialog, which))
                .create().show();
    }

    private void onRefuseClicked(DialogInterface dialog, int which)
    {
        exitApp();
    }

    private void onAgreeClicked(DialogInterface dialog, int which)
    {
        askPermissions();
    }

    /**
     * Discovery starts only after a grant; a denial shows the explanation dialog.
     */
    private void handlePermissionResult(Boolean granted) throws Exception
    {
        if (granted)
        {
            startDiscovery();
        }
        else
        {
            showPermissionDialog();
        }
    }

    @Override
    protected void onDestroy()
    {
        // The receiver is registered only once discovery has started, which sets bluetoothAdapter.
        if (bluetoothAdapter != null)
        {
            // One call removes every filter the receiver was registered with.
            unregisterReceiver(discoveryReceiver);
        }
        super.onDestroy();
    }
}
