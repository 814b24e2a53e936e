/*
 * Edits one device parameter and writes it over the Bluetooth socket held by the application.
 * initData reads the ParamItem from the intent, shows the current value scaled for display and
 * picks the input type. The confirm button sends a numeric write command, scaled back by the
 * divisor, or a text packet for types 5, 6 and 7. Sending runs on the application's executor: it
 * writes, sleeps, reads the reply and posts it to messageHandler, which checks checksum and index.
 * finish hands the new or original value back to the caller in stored units.
 */
package com.pelsanix.snr.ui.activity;

import event.BusEvent;

import android.app.Activity;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.ble.BleCommands;
import app.ble.BleDataUtils;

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
import java.math.BigDecimal;

import model.ParamItem;

public class UpdateInfo1Activity extends AppBaseActivity {
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.tv_name)
    TextView m_tvName;
    @BindView(R.id.edit_content)
    EditText m_editContent;
    @BindView(R.id.btn_sure)
    Button m_btnSure;

    private ParamItem updateParams;
    /**
     * commandFlag from the item, passed as the last argument of the numeric write command.
     */
    private boolean singleRegister;
    /**
     * Divisor from the item: stored values are divided by it for display and multiplied by it when
     * sent or returned. A divisor of 0 gives Infinity on the float paths and an
     * ArithmeticException on the integer path.
     */
    private int valueScale;
    /**
     * Set by the reply handler; finish returns the typed text only when it is true, otherwise
     * originalValue.
     */
    private boolean updateSucceeded = false;

    private CApplication app2;
    /**
     * Taken from the application once in initData; both send methods use it, and only on executor
     * threads.
     */
    private BluetoothSocket socket;

    /**
     * Runs on the main thread with the reply string in obj and the sent parameter index in arg1. An
     * empty reply (the socket failed) or one that fails the checksum shows the update error.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    String backStr = (String) msg.obj;
                    Log.d("blueGet", "get:" + backStr);
                    if (!TextUtils.isEmpty(backStr) && BleDataUtils.verifyChecksum(backStr)) {
                        Log.d("blueGet", "equals:" + BleDataUtils.verifyChecksum(backStr));
                        dismissLoading();
                        // arg1 carries the index that was sent. A reply with a valid checksum but
                        // for another index counts as failure and keeps the screen open.
                        if (BleDataUtils.matchesIndex(backStr, msg.arg1)) {
                            updateSucceeded = true;
                            ToastUtil.show(UpdateInfo1Activity.this,getString(R.string.update_success));
                            // updateSucceeded is already true here, so finish returns the typed
                            // value.
                            finish();
                        } else {
                            updateSucceeded = false;
                            ToastUtil.show(UpdateInfo1Activity.this,getString(R.string.update_error));
                        }
                    } else {
                        dismissLoading();
                        ToastUtil.show(UpdateInfo1Activity.this, getString(R.string.update_error));
                    }
                    break;
            }
            return false;
        }
    });
    /**
     * Display-scale value from before editing, returned by finish when no update succeeded.
     */
    private String originalValue = "";

    @Override
    public int getLayoutId() {
        return R.layout.activity_update_1;
    }

    @Override
    public boolean isEventBusEnabled() {
        return false;
    }

    @Override
    public void onEvent(BusEvent event) {

    }

    @Override
    public void initData() {
        m_tvTitle.setText(R.string.activity_update);
        Bundle extras = getIntent().getExtras();

        // The intent must carry a ParamItem under "data"; without it the next line throws a
        // NullPointerException.
        updateParams = (ParamItem) extras.getSerializable("data");
        singleRegister = updateParams.commandFlag;

        app2 = (CApplication) getApplication();
        // The reference is copied here, so later sends keep this socket even if the application's
        // field changes.
        socket = app2.bluetoothSocket;

        // Used both as the register index for numeric writes and to choose the packet layout for
        // text types.
        int paramId = updateParams.command;

        m_tvName.setText(updateParams.title);
        // 缩放
        valueScale = updateParams.divisor;
        // 数字之外的内容, 直接显示

        if (updateParams.type != 6 && updateParams.type != 5 && updateParams.type != 7) {
            // Display value used if the update does not succeed; stored "1234" with scale 10 gives
            // "123.4". An empty value (nothing was read) stays empty.
            boolean empty = TextUtils.isEmpty(updateParams.value);
            originalValue = empty ? "" : String.valueOf(Float.parseFloat(updateParams.value) / valueScale);
            String text;
            if(updateParams.showAsInteger){
                // The parsed value is cast to int before dividing, so this is integer division and
                // the fraction is dropped: "1234" with scale 10 shows "123".
                // InputType.TYPE_CLASS_NUMBER allows digits only.
                text = empty ? "" : String.valueOf((int) Float.parseFloat(updateParams.value) / valueScale);
                m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
            }else {
                // Decimal input is allowed here because the float division keeps the fraction.
                m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                text = empty ? "" : String.valueOf(Float.parseFloat(updateParams.value) / valueScale);
            }
            m_editContent.setText(text);
            if (updateParams.signed) {
                // allow negative decimal numbers
                m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_NUMBER_FLAG_SIGNED);
            }
        } else {
            // Text types show the stored value as it is, with no scaling.
            m_editContent.setText(updateParams.value);
            // 209 and 274 keep the layout's own input type so non-digits can be typed; 274 needs
            // '-', ':' and a space. Other text types accept digits only.
            if (paramId == 209 || paramId == 274) {
                // no limit
            } else {
                m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }

        m_btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = m_editContent.getText().toString().trim();
                // Empty input sends nothing and shows no loading indicator.
                if(!TextUtils.isEmpty(text)){
                    showLoading();
                    if(updateParams.type == 6 || updateParams.type == 5 || updateParams.type == 7) {
                        sendTextCommand(paramId, text);
                    }else {
                        // The display value is scaled back exactly and truncated to int: "12.34"
                        // with scale 10 sends 123. Text that is no number, such as "." or "-",
                        // sends nothing.
                        try {
                            sendCommand(paramId, new BigDecimal(text).multiply(BigDecimal.valueOf(valueScale)).intValue(), updateParams.signed);
                        } catch (NumberFormatException e) {
                            dismissLoading();
                        }
                    }
                }
            }
        });
    }

    //单位数据传输
    private void sendCommand(final int index, final int value, final boolean isSigned) {
        // Builds the write command with BleCommands from the index, value and singleRegister,
        // sends it and reads the reply on the application's executor, so the blocking I/O stays
        // off the main thread.
        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();
                    if (os != null) {
                        os.write(BleCommands.buildWriteCommand((byte) 16, index, value,
                                singleRegister));
                        os.flush();
                        // Wait for the reply and pass it to the handler with the param index.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // A first read under 3 characters gets one more read appended, so a reply
                        // that arrives in two parts is still joined.
                        String backStr = BleDataUtils.readHexStream(is);
                        if (backStr.length() < 3) {
                            backStr += BleDataUtils.readHexStream(is);
                        }

                        // arg1 lets the handler match the reply to this parameter index.
                        Message msg = messageHandler.obtainMessage();
                        msg.arg1 = index;
                        msg.what = 1;
                        msg.obj = backStr;
                        messageHandler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An empty reply reports the failure and closes the loading indicator.
                    messageHandler.sendMessage(messageHandler.obtainMessage(1, index, 0, ""));
                }
            }
        };
        app2.executor.execute(run);

    }

    //文本数据传输
    private void sendTextCommand(int paramId, String text){
        // Stays null unless paramId is 274, the only type that builds a hex payload.
        StringBuilder builder = null;
        // Final copies let the Runnable capture the parameters.
        final int finalType = paramId;
        final String finalText = text;
        if (paramId == 274) {
            // Two space-separated groups: '-'-separated and ':'-separated numbers, each sent as two hex digits
            builder = new StringBuilder();
            String[] arrs = text.split(" ");
            // Exactly one space must separate the two groups, and every part must be digits.
            // Otherwise a format error is shown and nothing is sent.
            if (arrs.length != 2 || !text.matches("[0-9]{1,9}(-[0-9]{1,9})* [0-9]{1,9}(:[0-9]{1,9})*")) {
                // Example: "1-2-3 4:5" passes, while "1-2 3:4 5" or "1-a 3" fail and send nothing.
                dismissLoading();
                ToastUtil.show(UpdateInfo1Activity.this, "格式错误");
                return;
            }

            Log.d("hhhhhh", arrs[0]);
            String[] param1 = arrs[0].split("-");
            for (int i = 0; i < param1.length; i++) {
                Log.d("hhhhhh", param1[i]);
                // Each part parses as an integer, as checked above. A one-character result is left-padded with
                // '0' so every number takes two characters.
                String ret = BleCommands.intToHexString(Integer.parseInt(param1[i]));
                if (ret.length() == 1) {
                    ret = "0" + ret;
                }
                // Results longer than one character are appended unchanged.
                builder.append(ret);
            }
            String[] param2 = arrs[1].split(":");
            for (int i = 0; i < param2.length; i++) {
                Log.d("hhhhhh", param2[i]);
                String ret = BleCommands.intToHexString(Integer.parseInt(param2[i]));
                if (ret.length() == 1) {
                    ret = "0" + ret;
                }
                builder.append(ret);
            }
        }
        final StringBuilder finalBuilder = builder;

        Runnable sendTextCommand = new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();
                    if (os != null) {

                        // Each text type gets its own numeric argument and flag for
                        // buildDataPacket. A paramId outside 209, 216, 218, 221, 226, 233 and 274
                        // writes nothing, but the code still flushes, waits and reads a reply.
                        if (finalType == 209 ) {
                            os.write(BleCommands.buildDataPacket((byte) 16, finalType, finalText, 7.0F,  false));
                        } else if (finalType == 216) {
                            os.write(BleCommands.buildDataPacket((byte) 16, finalType, finalText, 2.0F,  false));

                        } else if (finalType == 218 || finalType == 221 || finalType == 233) {
                            os.write(BleCommands.buildDataPacket((byte) 16, finalType, finalText, 3.0F,  true));

                        } else if (finalType == 226) {
                            os.write(BleCommands.buildDataPacket((byte) 16, finalType, finalText, 7.0F,  true));

                        } else if (finalType == 274) {
                            Log.d("finalBuilder",finalBuilder.toString());
                            // 274 sends the hex string built above rather than the typed text.
                            os.write(BleCommands.buildDataPacket((byte) 16, paramId, finalBuilder.toString(), 3.0F, false));
                        }

                        os.flush();
                        // Wait for the reply and pass it to the handler with the param index.
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        // Same two-part read as in sendCommand.
                        String backStr = BleDataUtils.readHexStream(is);
                        if (backStr.length() < 3) {
                            backStr += BleDataUtils.readHexStream(is);
                        }
                        Message msg = messageHandler.obtainMessage();
                        // arg1 is the paramId, which the handler matches against the reply.
                        msg.arg1 = finalType;
                        msg.what = 1;
                        msg.obj = backStr;
                        messageHandler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                    // An empty reply makes the handler close the loading indicator and report the
                    // error.
                    messageHandler.sendMessage(messageHandler.obtainMessage(1, finalType, 0, ""));
                }
            }
        };
        app2.executor.execute(sendTextCommand);
    }

    /**
     * Switches off the base class's transition and fullscreen options for this screen.
     */
    @Override
    public boolean isTransitionEnabled() {
        return false;
    }

    @Override
    public BaseActivity.TransitionType getTransitionType() {
        return null;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    /**
     * Every close passes through here, including the one after a successful reply. Numeric types
     * are converted back to stored units: original "123.4" with scale 10 returns "1234.0". An
     * empty value sets no result, so the caller sees the default result code.
     */
    @Override
    public void finish() {
        String str;
        if (updateSucceeded) {
            str = m_editContent.getText().toString().trim();
        } else {
            str = originalValue;
        }
        if (!TextUtils.isEmpty(str) && !"".equals(str)) {
            Intent intent = new Intent();
            if(updateParams.type == 5 || updateParams.type == 6 || updateParams.type == 7 ){
                // Text types return the string as typed, with no scaling.
                intent.putExtra("data", str);
            }else {
                intent.putExtra("data", String.valueOf(Float.parseFloat(str) * valueScale));
            }

            setResult(Activity.RESULT_OK, intent);
        }
        super.finish();
    }
}
