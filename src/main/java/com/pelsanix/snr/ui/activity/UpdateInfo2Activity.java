/*
 * Lets the user pick one value for a device parameter from a list and writes the chosen index to
 * the device over the Bluetooth socket held by the application. initData reads a ParamItem from
 * the intent extra "data", builds the option list with the current value checked, and wires the
 * confirm button to sendCommand. sendCommand writes and reads on a background executor and hands
 * the reply to messageHandler, which checks it on the thread that created the activity, sets
 * updateSuccess and may close the screen. finish then reads updateSuccess and selectedIndex to
 * pick the result returned to the caller.
 */
package com.pelsanix.snr.ui.activity;

import event.BusEvent;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.shijiekj.devkit.ui.BaseActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import app.ble.BleCommands;
import app.ble.BleDataUtils;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.ListItem;
import model.ParamItem;

public class UpdateInfo2Activity extends AppBaseActivity {

    SlimAdapter slimAdapter;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    private CApplication currentCApplication;
    /**
     * Taken from the application in initData; sendCommand uses it from the executor thread, not
     * the UI thread.
     */
    private BluetoothSocket bluetoothSocket;
    private ParamItem updateInfo;
    /**
     * Copied from the ParamItem's commandFlag and passed unchanged to buildWriteCommand.
     */
    private boolean singleRegister;

    /*
     * 写入指令并读取返回结果的通用函数
     * */
    private void sendCommand(int command_address, int new_address_value) {
        // Runs on the application executor, off the UI thread. The reply reaches messageHandler as
        // what=1, with arg1 set to the address and obj set to the hex text. On IOException the
        // text is empty.
        Runnable writeSocket = new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream mmOutStream = bluetoothSocket.getOutputStream();
                    InputStream mmInStream = bluetoothSocket.getInputStream();
                    if (mmOutStream == null)
                        return;
                    mmOutStream.write(
                            BleCommands.buildWriteCommand((byte) 16, command_address, new_address_value, singleRegister)
                    );
                    mmOutStream.flush();
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    // If the first read yields fewer than 3 characters, a second read is appended
                    // to it, so a short first chunk is joined with what follows before the check.
                    String hexStr = BleDataUtils.readHexStream(mmInStream);
                    if (hexStr.length() < 3) {
                        hexStr = hexStr + BleDataUtils.readHexStream(mmInStream);
                    }
                    Message message = messageHandler.obtainMessage();
                    message.arg1 = command_address;
                    message.what = 1;
                    message.obj = hexStr;
                    messageHandler.sendMessage(message);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    messageHandler.sendMessage(messageHandler.obtainMessage(1, command_address, 0, ""));
                }
            }
        };
        currentCApplication.executor.execute(writeSocket);
    }

    /**
     * Created in a field initializer, so it uses the Looper of the thread constructing the
     * activity and its callback runs there rather than on the executor. Only what=1 is acted on.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String hexStr = (String) (msg.obj);
                    Log.d("blueGet", "get:" + hexStr);
                    // An empty reply or one that fails the checksum shows the update error, and
                    // updateSuccess keeps its value.
                    if (!TextUtils.isEmpty(hexStr) && BleDataUtils.verifyChecksum(hexStr)) {
                        Log.d("blueGet", "equals:" + BleDataUtils.verifyChecksum(hexStr));
                        dismissLoading();
                        // matchesIndex checks the reply against the address carried in arg1. A
                        // match sets updateSuccess before finish, so the caller gets RESULT_OK; a
                        // mismatch keeps the screen open for another try.
                        if (BleDataUtils.matchesIndex(hexStr, msg.arg1)) {
                            updateSuccess = true;
                            ToastUtil.show(UpdateInfo2Activity.this, getString(R.string.update_success));
                            finish();
                        } else {
                            updateSuccess = false;
                            ToastUtil.show(UpdateInfo2Activity.this, getString(R.string.update_error));
                        }
                    } else {
                        dismissLoading();
                        ToastUtil.show(UpdateInfo2Activity.this, getString(R.string.update_error));
                    }

                    break;
            }
            return false;
        }
    });
    /**
     * Index of the checked option: set from currentText in initData, changed by row taps, and
     * overridden by the confirm button and by finish.
     */
    private int selectedIndex;
    private List<ListItem> itemList = new ArrayList<>();
    /**
     * Set only by messageHandler; finish reads it to choose the result code and whether
     * selectedIndex is kept.
     */
    private boolean updateSuccess = false;
    /**
     * Position of the starting value, or -1 when none matched; finish falls back to it when no
     * update succeeded.
     */
    private int originalIndex = 0;

    @Override
    public void finish() {
        Intent intent = new Intent();
        // Example: options A, B, C with current value B give originalIndex 1, and the user taps C
        // (2). A failed or skipped update reports 1 as RESULT_CANCELED; a confirmed one reports 2
        // as RESULT_OK.
        if (!updateSuccess) {
            selectedIndex = originalIndex;
        }
        // With one option the reported index is 0 whatever was set before, including the 1 the
        // confirm button sets.
        if (itemList.size() == 1) {
            selectedIndex = 0;
        }
        // originalIndex is -1 when currentText matched no option; then no index is reported. Only a
        // confirmed update is RESULT_OK, so the caller acts (a reset, a byte order) on no other.
        if (selectedIndex >= 0) {
            intent.putExtra("data", selectedIndex);
            setResult(updateSuccess ? Activity.RESULT_OK : Activity.RESULT_CANCELED, intent);
        }
        super.finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_2;
    }

    @Override
    public void onEvent(BusEvent event) {

    }

    @Override
    public BaseActivity.TransitionType getTransitionType() {
        return null;
    }

    @Override
    public boolean isTransitionEnabled() {
        return false;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public boolean isEventBusEnabled() {
        return false;
    }

    @Override
    public void initData() {
        m_tvTitle.setText(R.string.activity_update);
        currentCApplication = (CApplication) getApplication();
        bluetoothSocket = currentCApplication.bluetoothSocket;
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setNestedScrollingEnabled(false);
        Bundle bundle = getIntent().getExtras();
        // The intent must carry a ParamItem under "data" with value and options set; a missing
        // extra or null field makes the lines below throw.
        updateInfo = (ParamItem) bundle.getSerializable("data");
        int address = updateInfo.command;
        String currentText = updateInfo.value;
        singleRegister = updateInfo.commandFlag;
        String[] textArray = updateInfo.options;

        // The loop replaces this with the last matching position. Otherwise -1 survives into
        // originalIndex.
        selectedIndex = -1;

        // Options become unchecked ListItems in array order, so a list position equals the
        // option's index.
        for (int i = 0; i < textArray.length; i++) {
            if (currentText.equals(textArray[i])) {
                selectedIndex = i;
            }
            itemList.add(new ListItem(textArray[i], false));
        }
        // Taken before the clamp below, so it can keep -1.
        originalIndex = selectedIndex;
        // 未找到当前值时默认选中第一项
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        // An empty options array leaves itemList empty; the check is skipped because index 0 would
        // not exist.
        if (itemList.size() != 0) {
            itemList.get(selectedIndex).setChecked(true);
        }
        slimAdapter = SlimAdapter.create().
                register(R.layout.item_update, new SlimInjector<ListItem>() {
                    @Override
                    public void onInject(final ListItem listItem, IViewInjector injector) {
                        // Runs for each bound row: the check icon's enabled state mirrors the
                        // item's checked flag, and the click handler below is tied to that row's
                        // item.
                        ImageView ivChecked = injector.findViewById(R.id.iv_checked);
                        if (listItem.isChecked()) {
                            ivChecked.setEnabled(true);
                        } else {
                            ivChecked.setEnabled(false);
                        }
                        injector.text(R.id.tv_name, listItem.getText())
                                .clicked(R.id.linear, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // A tap unchecks every item, checks the tapped one and
                                        // redraws, so exactly one row is checked; selectedIndex
                                        // then takes the tapped item's position from itemList.
                                        for (int i = 0; i < itemList.size(); i++) {
                                            itemList.get(i).setChecked(false);
                                        }
                                        listItem.setChecked(true);
                                        slimAdapter.notifyDataSetChanged();
                                        selectedIndex = itemList.indexOf(listItem);
                                    }
                                });

                    }
                }).attachTo(mRecyclerView);
        slimAdapter.updateData(itemList);
        m_btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With exactly one option the value written is 1, not the index 0; otherwise it is
                // the checked index. The loading indicator stays until messageHandler receives the
                // reply.
                if (itemList.size() == 1) {
                    selectedIndex = 1;
                }
                showLoading();
                sendCommand(address, selectedIndex);
            }
        });
    }
}
