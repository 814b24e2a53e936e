/*
 * Opens a Bluetooth RFCOMM link to the device in app.config, checks it with a text exchange and
 * then shares the socket through app.bluetoothSocket. initData builds a one-page pager and starts
 * connectSocket, whose worker thread reports the outcome to the handler as message 99 or -99.
 * Message 99 sets connected and sends the first command. Each command runs as a task on
 * app.executor that writes, waits, reads the reply and may queue the next command, so the exchange
 * is a chain of tasks. Results come back as handler messages (0, 1, 2, -9999) and EventBus
 * BusEvent posts, and socket, connected, verified, token and app.selectedIndex are shared between
 * the main thread and these tasks.
 */
package com.pelsanix.snr.ui.activity;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr.base.ViewPagerAdapter;
import com.pelsanix.snr.ui.fragment.ParamListFragment;
import com.pelsanix.snr1.R;

import dialog.DialogBuilder;
import dialog.DialogListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.BleCommands;
import app.ble.BleDataUtils;
import model.DeviceInfo;
import settings.AppSettings;
import util.ToastUtil;

/**
 * Connects to the configured device over RFCOMM and runs a text handshake: "EM?", then "EM"+token,
 * and expects "EMON" back. It then reads the byte order (205) and tears the link down in onDestroy.
 */
public class BluetoothDatilsActivity extends AppBaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener {
    @BindView(R.id.btn_look)
    Button m_btnLook;

    @BindView(R.id.btn_param)
    Button m_btnParam;

    @BindView(R.id.viewpager)
    ViewPager mViewPager;

    @BindView(R.id.tv_title)
    TextView m_tvTitle;

    @BindView(R.id.tv_done)
    TextView m_tvDone;

    /**
     * Read and flipped by switchTab and onClick, and set to the page on screen by onPageSelected.
     */
    int currentPage = 0;


    BluetoothSocket socket;
    /**
     * The standard Serial Port Profile service UUID, used for the first connection attempt.
     */
    UUID sppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set only by the handler on the main thread; a command task sends nothing while it is false.
     */
    private boolean connected = false;
    /**
     * Becomes true on the "EMON" reply; while it is false, an exception in a command task closes
     * the screen through message -9999.
     */
    private boolean verified = false;
    /**
     * Empty until the "EM?" reply is parsed. The verification step is recognised by comparing the
     * command with "EM" plus this value, so the value must be stored before that command is
     * queued.
     */
    private String token = "";
    /**
     * Extra "EM?" attempts. With 2 the query is sent up to three times: a bad reply takes it from
     * 2 to 1, then from 1 to 0, and the third bad reply fails the handshake.
     */
    private int retryCount = 2;

    private String deviceName;
    private String deviceAddress;
    private DeviceInfo deviceInfo;
    private DialogBuilder connectingDialog;

    /**
     * Built while the activity is constructed, so messages run on the main thread. View and dialog
     * work from worker tasks therefore comes through here. Codes 0, 1 and 2 come from the mode, 99
     * and -99 from connectSocket, and -9999 from a failed check.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // A result that comes after the screen was left finds its views unbound; it is dropped.
            if (isDestroyed()) return false;

            switch (message.what) {
                // Modes 0 and 1 only set the title text.
                case 0:
                    m_tvTitle.setText(R.string.llv);
                    break;

                case 1:
                    m_tvTitle.setText(R.string.rlb);
                    break;
                case 2:
                    final String[] items = new String[]{getString(R.string.llv), getString(R.string.rlb)};
                    new DialogBuilder.Builder().setContext(BluetoothDatilsActivity.this).
                            setTitle(getString(R.string.title_xzms)).setStyle(DialogBuilder.DialogStyle.Alert).setItems(items).setOnItemClickListener(new DialogListener() {
                        @Override
                        public void onItemClick(Object data, int position) {
                            // A position of -1 is ignored and leaves the mode unchanged. Otherwise
                            // the title takes the picked label, the mode becomes 0 or 1, and
                            // subscribers are told through BusEvent(0).
                            if (position == -1) return;
                            m_tvTitle.setText(items[position]);
                            if (position == 0) {
                                app.selectedIndex = 0;
                            } else {
                                app.selectedIndex = 1;
                            }

                            EventBus.getDefault().post(new BusEvent<>(0));
                        }
                    }).build().show();
                    break;

                // Both connection attempts failed: the dialog is dismissed and the screen closes.
                case -99:
                    connected = false;
                    connectingDialog.dismiss();
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_failed), Toast.LENGTH_LONG, false);
                    finish();
                    break;
                case 99:
                    // connected must be true before sendCommand, because the queued task checks it
                    // and would otherwise send nothing. In this class the device name is saved
                    // only after a successful connect.
                    connected = true;
                    connectingDialog.dismiss();
                    app.appHelper.saveDeviceName(deviceName);
                    ToastUtil.show(getApplicationContext(), getString(R.string.connect_success), Toast.LENGTH_LONG, true);
                    sendCommand("EM?");
                    break;
                // The handshake was refused or a command task failed before verification. The
                // screen closes, and onDestroy then queues "EMOFF" and the socket close.
                case -9999:
                    ToastUtil.show(getApplicationContext(), getString(R.string.open_fail), Toast.LENGTH_LONG, false);
                    finish();
                    break;

            }

            return false;
        }
    });

    /**
     * Shows the pager page held in currentPage, then flips currentPage between 0 and 1 and
     * recolours the two tab buttons. The done text is visible only in the second branch.
     */
    private void switchTab(int page) {
        switch (page) {
            case 0://实时
                mViewPager.setCurrentItem(currentPage);
                currentPage = 1;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.colorMain));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.grey));

                m_tvDone.setVisibility(View.GONE);
                break;
            case 1://参数
                mViewPager.setCurrentItem(currentPage);
                currentPage = 0;
                m_btnLook.setBackgroundColor(getResources().getColor(R.color.grey));
                m_btnParam.setBackgroundColor(getResources().getColor(R.color.colorMain));

                m_tvDone.setVisibility(View.VISIBLE);
                break;
        }
    }




    @Override
    public void initData() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_tvDone.setVisibility(View.GONE);
        m_tvDone.setText(R.string.sjdc);
        m_tvTitle.setText(R.string.app_name);
        // Created here so that connectSocket can show it and the handler can dismiss it; it must
        // exist before connectSocket runs.
        connectingDialog = new DialogBuilder(getString(R.string.connect_bluetooth),
                getString(R.string.connenting), null, null, null, this, DialogBuilder.DialogStyle.Alert, null);
        List<Fragment> lstFragment = new ArrayList<>();
        lstFragment.add(ParamListFragment.newInstance(null));

        mViewPager.setAdapter(new ViewPagerAdapter(getSupportFragmentManager(), lstFragment));
        // With a single fragment the limit is 1, so that page stays loaded.
        mViewPager.setOffscreenPageLimit(lstFragment.size());

        mViewPager.addOnPageChangeListener(this);

        m_btnLook.setOnClickListener(this);
        m_btnParam.setOnClickListener(this);
        // currentPage is 0 here, so the first tab is coloured and the done text stays hidden.
        switchTab(currentPage);

        // The device comes from app.config, and its device, name and address must be set before
        // this screen opens.
        DeviceInfo deviceInfo = app.config;
        this.deviceInfo = deviceInfo;
        connectSocket(deviceInfo.device, deviceInfo.name, deviceInfo.address);


        /**
         * 倒三角的导出数据栏
         */
        m_tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventBus.getDefault().post(new BusEvent<>(1));
            }
        });
    }


    private void connectSocket(final BluetoothDevice device, String name, String address) {
        this.deviceName = name;
        this.deviceAddress = address;
        connectingDialog.show();
        // socket.connect blocks, so it runs on its own thread; the outcome reaches the UI only
        // through handler messages.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket = device.createRfcommSocketToServiceRecord(sppUuid);
                    socket.connect();
                    handler.sendEmptyMessage(99);
                } catch (Exception e) {
                    // Fall back to the hidden createRfcommSocket(int) on channel 1; the failed
                    // socket is closed before the fallback replaces it.
                    try {
                        if (socket != null) socket.close();
                        Method method = device.getClass().getMethod("createRfcommSocket", int.class);
                        socket = (BluetoothSocket) method.invoke(device, 1);
                        socket.connect();
                        handler.sendEmptyMessage(99);
                    } catch (Exception e1) {
                        // Only the fallback's exception is logged; the first attempt's exception
                        // is discarded.
                        Log.d("blueGet", String.valueOf(e1.getMessage()));
                        handler.sendEmptyMessage(-99);
                    }

                }
            }
        }).start();
    }

    private void sendCommand(final String command) {
        Log.d("blueGet", command);
        Runnable sendCommandRunnable = new Runnable() {
            @Override
            public void run() {
                // A command queued while not connected is dropped without a message, for example
                // "EMOFF" after a failed connect.
                if (connected) {
                    try {
                        //读取
                        OutputStream outputStream = socket.getOutputStream();
                        InputStream inputStream = socket.getInputStream();
                        if (outputStream != null) {

                            // Commands go out as plain UTF-8 text with no terminator or framing.
                            outputStream.write(command.getBytes("UTF-8"));
                            outputStream.flush();
                            Log.d("blueGet", "isSend");
                            //延时200ms，因为远端接受数据需要时间
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // The reply is read as text after the wait. It acts only on "EM?" and
                            // on "EM" plus the token; a reply to any other command, such as
                            // "EMOFF", is only logged.
                            final String valueStr = BleDataUtils.readUtf8Stream(inputStream);
                            Log.d("blueGet", valueStr);
                            if (command.equals("EM" + token)) {//Return: EMON.
                                if (valueStr.equals("EMON")) {//有效命令
                                    // The socket is shared with the rest of the app only after the
                                    // "EMON" reply.
                                    app.bluetoothSocket = socket;
                                    verified = true;
                                    //请求压力模式参数
                                    requestValue(205, 3, true);

                                    // Modes 0 and 1 get their title and notify subscribers
                                    // directly. Mode 2 goes through the handler, which asks the
                                    // user to choose a mode.
                                    switch (app.selectedIndex) {
                                        case 1:
                                            handler.sendEmptyMessage(app.selectedIndex);
                                            EventBus.getDefault().post(new BusEvent<>(0));
                                            break;
                                        case 0:
                                            handler.sendEmptyMessage(app.selectedIndex);
                                            EventBus.getDefault().post(new BusEvent<>(0));
                                            break;
                                        case 2:
                                            handler.sendEmptyMessage(app.selectedIndex);
                                            break;
                                    }

                                } else {
                                    verified = false;
                                    handler.sendEmptyMessage(-9999);
                                }

                            } else if (command.equals("EM?")) {
                                // The reply text selects the mode: Q53F gives 0, Q53H gives 1 and
                                // Q53B gives 2. If several of these appear, the first match in
                                // that order wins.
                                if (valueStr.contains("Q53F") || valueStr.contains("Q53H") || valueStr.contains("Q53B")) {
                                    if (valueStr.contains("Q53F")) {
                                        app.selectedIndex = 0;
                                    } else if (valueStr.contains("Q53H")) {
                                        app.selectedIndex = 1;
                                    } else if (valueStr.contains("Q53B")) {
                                        app.selectedIndex = 2;
                                    }
                                    // The token is the text between the first ':' and the next
                                    // space. For example, "x:1234 y" gives "1234" and sends
                                    // "EM1234". A reply with no ':' throws here, and the catch
                                    // below fails the handshake.
                                    token = valueStr.split(":")[1].split(" ")[0];
                                    // The next step is queued rather than sent inline, so this
                                    // task ends before the verification reply is read.
                                    sendCommand("EM" + token);
                                } else {
                                    // A reply naming none of the three models is retried while
                                    // retryCount is above zero.
                                    if (retryCount != 0) {
                                        retryCount--;
                                        sendCommand("EM?");
                                    } else {
                                        verified = false;
                                        handler.sendEmptyMessage(-9999);
                                    }
                                }
                            }
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                        // An error before the "EMON" reply fails the handshake like a refused id.
                        if (!verified) handler.sendEmptyMessage(-9999);
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (!verified) handler.sendEmptyMessage(-9999);
                    }
                }
            }
        };
        // sendCommand returns at once; the write, wait and read all happen later on app.executor.
        app.executor.execute(sendCommandRunnable);
    }

    /**
     * Requests a parameter value from the device and stores it in the settings.
     */
    private void requestValue(final int key, final int factor, final boolean singleRegister) {
        Runnable sendCommandRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();
                    if (outputStream != null) {
                        // The request frame uses function code 0x04 with the given key and
                        // register flag, and passes 0 as the last argument.
                        outputStream.write(BleCommands.buildCommand((byte) 0x04, key, singleRegister, 0));
                        outputStream.flush();
                        //延时200ms，因为远端接受数据需要时间
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // An empty reply returns here and leaves the stored byte order unchanged.
                        final String valueStr = BleDataUtils.readHexStream(inputStream);
                        if (TextUtils.isEmpty(valueStr)) return;

                        if (BleDataUtils.verifyChecksum(valueStr)) {
                            // With spaces removed, characters 2 and 3 are the reply's second byte
                            // in hex. For example, "01 04 02 00 01 .." gives "04", the function
                            // code that was sent. Any other value, or a failed checksum, stores
                            // byte order 1.
                            boolean isKey = valueStr.replace(" ", "").substring(2, 4).equals("04");
                            if (isKey) {
                                String value = BleDataUtils.parseByModel(valueStr, factor);
                                // The parsed value is truncated to an int, so "1.0" stores 1 and
                                // "2.7" stores 2.
                                AppSettings.getInstance().setByteOrder((int) (Double.parseDouble(value)));
                            } else {
                                AppSettings.getInstance().setByteOrder(1);
                            }
                        } else {
                            AppSettings.getInstance().setByteOrder(1);
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        app.executor.execute(sendCommandRunnable);

    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_look:
                // A tap acts only when currentPage holds the value this branch expects; otherwise
                // it returns with nothing changed.
                if (currentPage != 0) return;
                switchTab(currentPage);
                break;
            case R.id.btn_param:
                if (currentPage != 1) return;
                switchTab(currentPage);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // "EMOFF" is queued on the executor. It is sent only if connected is still true when the
        // task runs. The socket is closed by a task queued after it (and after any read still
        // queued), so "EMOFF" goes out before the link is torn down.
        sendCommand("EMOFF");
        app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (socket != null) {
                        if (socket.getOutputStream() != null)
                            socket.getOutputStream().close();
                        if (socket.getInputStream() != null)
                            socket.getInputStream().close();
                        socket.close();
                        socket = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // super.onDestroy runs at once, so the queued "EMOFF" and close tasks can still be running
        // after the activity is gone.
        super.onDestroy();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Keeps currentPage in step with swipes, so the next switchTab or onClick reads the page
        // on screen.
        currentPage = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_bluetooth_details;
    }
}
