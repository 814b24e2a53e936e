/*
 * Gates a parameter screen behind a password, then reads nine device registers over
 * app.bluetoothSocket and lets the user change them. Bus event 0 stores the socket and runs
 * initParamViews on app.executor, which reads each register with queryValue and posts the results
 * to the main thread, where the set*View methods fill the fields and attach editors or dialog
 * listeners. Edits and dialog picks both end in sendParam, which writes the register and hands the
 * reply to messageHandler for a success or error toast. queryValue and sendParam read the socket
 * field, which only event 0 sets.
 */
package com.pelsanix.snr.ui.fragment;

import event.BusEvent;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseFragment;
import com.pelsanix.snr1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import app.ble.BleCommands;
import app.ble.BleDataUtils;

/**
 * 参数设置页面
 */

public class ParamFragment extends AppBaseFragment implements View.OnClickListener{
    /**
     * onClick hides mLinear and shows mScrollView once the password matches; nothing here swaps
     * them back.
     */
    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.scrollView)
    ScrollView mScrollView;
    @BindView(R.id.btn_pwd_sure)
    Button m_btnSure;
    @BindView(R.id.edit_pwd)
    EditText m_etPwd;
    /**
     * Value views pair with label views; the m_edit TextViews change through dialogs, the three
     * EditTexts (XHQC, MCFW, LLLC) are typed into and sent on Enter, and of the labels only
     * m_tvXHQC is written here.
     */
    @BindView(R.id.edit_content_y)
    TextView m_editYY;
    @BindView(R.id.tv_dw_y)
    TextView m_tvYY;
    @BindView(R.id.edit_content_ld)
    TextView m_editLLDW;
    @BindView(R.id.tv_dw_ld)
    TextView m_tvLLDW;
    @BindView(R.id.edit_content_fx)
    TextView m_editLLFX;
    @BindView(R.id.tv_dw_fx)
    TextView m_tvLLFX;
    @BindView(R.id.edit_content_fy)
    TextView m_editFXYX;
    @BindView(R.id.tv_dw_fy)
    TextView m_tvFXYX;
    @BindView(R.id.edit_content_qc)
    EditText m_editXHQC;
    @BindView(R.id.tv_dw_qc)
    TextView m_tvXHQC;
    @BindView(R.id.edit_content_mcs)
    TextView m_editMCSC;
    @BindView(R.id.tv_dw_mcs)
    TextView m_tvMCSC;
    @BindView(R.id.edit_content_mckd)
    TextView m_editMCKD;
    @BindView(R.id.tv_dw_mckd)
    TextView m_tvMCKD;
    @BindView(R.id.edit_content_pl)
    EditText m_editMCFW;
    @BindView(R.id.tv_dw_pl)
    TextView m_tvMCFW;
    @BindView(R.id.edit_content_lc)
    EditText m_editLLLC;
    @BindView(R.id.tv_dw_lc)
    TextView m_tvLLLC;

    /**
     * Null until event 0 copies app.bluetoothSocket; read by queryValue and sendParam on the
     * executor thread.
     */
    BluetoothSocket socket;
    /**
     * Set in initView; onClick and onEvent both dereference it.
     */
    private CApplication app;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_param;
    }

    @Override
    public void initView(View view) {
        app = (CApplication) getActivity().getApplication();
        m_btnSure.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only m_btnSure is registered with this listener here, so btn_pwd_sure is the only case.
        switch (view.getId()) {
            case R.id.btn_pwd_sure:
                // Trimming means " abc " matches a stored "abc"; an empty entry gets the input_pwd
                // toast before any compare.
                String pwd = m_etPwd.getText().toString().trim();
                if(TextUtils.isEmpty(pwd)){
                    ToastUtil.show(getContext(), getString(R.string.input_pwd));
                } else if(!pwd.equals(app.appHelper.getPassword())){
                    ToastUtil.show(getContext(), getString(R.string.error_pwd));
                } else {
                    mLinear.setVisibility(View.GONE);
                    mScrollView.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public void onEvent(BusEvent event) {
        // The base fragment sees every event first; codes other than 0 are ignored here.
        super.onEvent(event);
        switch (event.getCode()) {
            case 0:
                // Event 0 means a socket is available, so the fields are refilled from the device,
                // on app.executor because the reads block.
                socket = app.bluetoothSocket;
                app.executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        initParamViews();
                    }
                });
                break;
        }
    }

    // 初始化各个参数配置
    private void initParamViews() {
        //语言
        String lg = app.getString(R.string.txt_yy);
        // Each query blocks for at least 200 ms, so the nine reads take about 1.8 s on the calling
        // thread, app.executor; the titles come from app, which stays if the fragment goes. The
        // views are then set on the main thread. Each setter's first argument is the register
        // that later writes go to, and it must equal the code queried. The last queryValue
        // argument is handed to parseByModel: 2 for line count and pulse range, 3 for the rest.
        final String yy = queryValue(201, lg, 3);
        //流量单位
        String ldw = app.getString(R.string.txt_lldw);
        final String dw = queryValue(116, ldw, 3);
        String lllc = app.getString(R.string.txt_lllc);
        final String lc = queryValue(140, lllc, 2);
        //流量方向
        String llfx = app.getString(R.string.txt_llfx);
        final String fx = queryValue(151, llfx, 3);
        String fxsc = app.getString(R.string.txt_fxsc);
        final String sc = queryValue(156, fxsc, 3);
        //小信号切除
        String xhqc = app.getString(R.string.txt_xhqc);
        final String qc = queryValue(142, xhqc, 3);

        String mcsc = app.getString(R.string.txt_mcsc);
        final String ms = queryValue(186, mcsc, 3);

        //脉冲宽度
        String mckd = app.getString(R.string.txt_mckd);
        final String kd = queryValue(192, mckd, 3);


        String mcfw = app.getString(R.string.txt_mcfw);
        final String fw = queryValue(188, mcfw, 2);
        // post bypasses the Handler.Callback, so this Runnable never reaches the what == 1 check.
        messageHandler.post(new Runnable() {
            @Override
            public void run() {
                // The fragment may have gone while the registers were read.
                if (!isAdded()) {
                    return;
                }
                // If a read failed, "" reaches each setter: language, direction and allow fall to
                // their else labels, unit, measure mode and interval keep their text, and the
                // three EditTexts are cleared; listeners are attached in every case.
                setLanguageView(201, yy);
                setUnitView(116, dw);
                setLineCountView(140, lc);
                setDirectionView(151, fx);
                setAllowView(156, sc);
                setFlowRateView(142, qc);
                setMeasureModeView(186, ms);
                setIntervalView(192, kd);
                setPulseWidthView(188, fw);
            }
        });
    }


    /**
     * Sends a read request built from byte 4 and code, waits, then reads what the stream holds.
     * Returns "" when the output stream is null, an IOException is thrown, the reply is empty or
     * fails its checksum; otherwise parseByModel(hex, type) gives the string.
     */
    private String queryValue(int code, String title, int type){
        try {
            OutputStream os = socket.getOutputStream();
            InputStream is = socket.getInputStream();
            if(os != null){
                byte[] bytes = BleCommands.buildRead((byte) 4, code);
                os.write(bytes);// 此处需要注意  发送是以byte字节发送的
                os.flush();

                // 等待设备应答
                try {
                    // An interrupt only cuts the wait short; the read still follows.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                String hex = BleDataUtils.readHexStream(is);
                // An empty reply (the read failed) or one with a bad checksum is dropped and "" is
                // returned.
                if(!TextUtils.isEmpty(hex) && BleDataUtils.verifyChecksum(hex)) {
                    return BleDataUtils.parseByModel(hex, type);
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * The reply is read as a short, mapped by getMeasureUnit and given "/h", the same suffix
     * UnitSelectListener adds after a pick.
     */
    private void setUnitView(int code, String unit) {
        // An empty reply ("" from a failed read) leaves the current text.
        if (!TextUtils.isEmpty(unit)) {
            m_editLLDW.setText((BleDataUtils.getMeasureUnit(Short.parseShort(unit))) + "/h");
        }
        // Position is the value written: picking "kg" sends 2 to code.
        String[] list = {"L", "m3", "kg", "t", "gal", "Igal"};
        m_editLLDW.setOnClickListener(new UnitClickListener(this, list, code));
    }


    /**
     * Only "1" shows alow; "0", "" or any other reply shows unallow.
     */
    private void setAllowView(int code, String allow) {
        if(allow.equals("1")){
            m_editFXYX.setText(R.string.alow);
        }else{
            m_editFXYX.setText(R.string.unallow);
        }
        // Index 0 is unallow and 1 is alow, so the index AllowSelectListener sends agrees with the
        // values read here.
        String[] list = {getString(R.string.unallow), getString(R.string.alow)};
        m_editFXYX.setOnClickListener(new AllowClickListener(this, list, code));
    }

    /**
     * Only "0" shows fx_z; any other reply, "" included, shows fx_f.
     */
    private void setDirectionView(int code, String direction) {
        if(direction.equals("0")){
            m_editLLFX.setText(R.string.fx_z);
        }else{
            m_editLLFX.setText(R.string.fx_f);
        }
        String[] list = {getString(R.string.fx_z), getString(R.string.fx_f)};
        m_editLLFX.setOnClickListener(new DirectionClickListener(this, list, code));
    }

    /**
     * Fills m_editLLLC and writes its integer to code when Enter is released; typing " 25 " then
     * Enter sends 25.
     */
    private void setLineCountView(final int code, String count) {
        m_editLLLC.setText(count);
        m_editLLLC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                // A null event, as for an editor action without a key, returns false and sends
                // nothing.
                if ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    // Key-down is consumed but ignored, so one Enter press sends once, on key-up.
                    if(event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    String text = m_editLLLC.getText().toString().trim();
                    if(!TextUtils.isEmpty(text)){
                        sendParam(code, Integer.parseInt(m_editLLLC.getText().toString().trim()));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Same Enter handling as setLineCountView, writing m_editMCFW's integer to code.
     */
    private void setPulseWidthView(final int code, String count) {
        m_editMCFW.setText(count);
        m_editMCFW.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                if ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    if(event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    String text = m_editMCFW.getText().toString().trim();
                    if(!TextUtils.isEmpty(text)){
                        sendParam(code, Integer.parseInt(m_editMCFW.getText().toString().trim()));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Replies "0" to "5" pick the label at that index, e.g. "3" shows "20ms"; any other reply
     * leaves the text as it was. Picking "20ms" in the dialog sends 3 back.
     */
    private void setIntervalView(int code, String interval) {
        String[] list = {"200ms", "100ms", "50ms", "20ms", "10ms", "50%"};
        switch (interval){
            case "0":
                m_editMCKD.setText(list[0]);
                break;
            case "1":
                m_editMCKD.setText(list[1]);
                break;
            case "2":
                m_editMCKD.setText(list[2]);
                break;
            case "3":
                m_editMCKD.setText(list[3]);
                break;
            case "4":
                m_editMCKD.setText(list[4]);
                break;
            case "5":
                m_editMCKD.setText(list[5]);
                break;
        }
        m_editMCKD.setOnClickListener(new IntervalClickListener(this, list, code));
    }

    /**
     * Replies "0" to "2" show txt_pl, txt_mc or txt_bj; other replies leave m_editMCSC unchanged.
     * List order is the value sent on a pick.
     */
    private void setMeasureModeView(int code, String mode) {
        String[] list = {getString(R.string.txt_pl), getString(R.string.txt_mc), getString(R.string.txt_bj)};
        switch (mode){
            case "0":
                m_editMCSC.setText(list[0]);
                break;
            case "1":
                m_editMCSC.setText(list[1]);
                break;
            case "2":
                m_editMCSC.setText(list[2]);
                break;
        }
        m_editMCSC.setOnClickListener(new MeasureModeClickListener(this, list, code));
    }


    /**
     * Sets the label to "%" and fills m_editXHQC; Enter handling is the same as setLineCountView.
     */
    private void setFlowRateView(final int code, String rate) {
        m_tvXHQC.setText("%");
        m_editXHQC.setText(rate);
        m_editXHQC.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent event) {
                if ((event != null) && (KeyEvent.KEYCODE_ENTER == event.getKeyCode())) {
                    if(event.getAction() != KeyEvent.ACTION_UP) {
                        return true;
                    }
                    String text = m_editXHQC.getText().toString().trim();
                    if(!TextUtils.isEmpty(text)){
                        sendParam(code, Integer.parseInt(m_editXHQC.getText().toString().trim()));
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Only "0" shows lg_zh, anything else lg_en; the dialog list keeps that order so index 0 sends
     * 0.
     */
    private void setLanguageView(int code, String lg) {
        if(lg.equals("0")){
            m_editYY.setText(R.string.lg_zh);
        }else{
            m_editYY.setText(R.string.lg_en);
        }
        String[] list = {getString(R.string.lg_zh), getString(R.string.lg_en)};
        m_editYY.setOnClickListener(new LanguageClickListener(this, list, code));
    }

    /**
     * Writes value to register code with function byte 16 on app.executor, because the socket
     * calls and the 500 ms wait block. The executor's one thread takes the writes in turn, so each
     * reads its own reply. It is package-private so the select listeners can call it.
     */
    final void sendParam(final int code, final int value){
        app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();
                    if(os != null){
                        byte[] bytes = BleCommands.buildWriteCommand((byte) 16,
                                code, value, false);
                        os.write(bytes);// 此处需要注意  发送是以byte字节发送的
                        os.flush();
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        String result = BleDataUtils.readHexStream(is);
                        // Only one extra read is tried; a result still short is passed on as it
                        // is.
                        if(result.length() < 3) {
                            // 结果不完整时再读一次
                            result += BleDataUtils.readHexStream(is);
                        }
                        // arg1 carries the register code so the handler can check the reply is for
                        // it; what 1 selects the handler's only branch.
                        Message msg = messageHandler.obtainMessage();
                        msg.arg1 = code;
                        msg.what = 1;
                        msg.obj = result;
                        messageHandler.sendMessage(msg);
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Built with the fragment, so it runs on the looper of the thread that creates it;
     * initParamViews and sendParam use it to get back to that thread.
     */
    private Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if(msg.what == 1){
                String text  = (String) msg.obj;
                Log.d("blueGet","get:"+text);
                // A reply failing the checksum gets no toast at all; one that passes gets
                // update_success if matchesIndex ties it to the code in arg1, else update_error.
                if (BleDataUtils.verifyChecksum(text)){
                    Log.d("blueGet", "equals:"+BleDataUtils.verifyChecksum(text));
                    if(BleDataUtils.matchesIndex(text, msg.arg1)){
                        ToastUtil.show(getContext(), getString(R.string.update_success));
                    }else{
                        ToastUtil.show(getContext(), getString(R.string.update_error));
                    }
                }
            }
            // Returning false lets Handler.handleMessage run too, which a plain Handler leaves
            // empty.
            return false;
        }
    });
}
