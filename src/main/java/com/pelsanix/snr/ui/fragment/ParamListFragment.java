/*
 * Shows a device's parameters, read over a Bluetooth socket, behind a password gate; lets the user
 * edit them in two editor screens; and can write them to a file. Confirming a password sets
 * permissionLevel and calls loadParams, which queues one requestParam task per register. Each task
 * writes a read command, reads the reply and posts a ParamItem to the handler, which appends it to
 * params and refreshes the list. The socket comes from the application through a bus event with
 * code 0, and a bus event with code 1 exports the loaded rows. Tapping an editable row stores it
 * in pendingParam, and onActivityResult writes the editor's result back into that same item.
 */
package com.pelsanix.snr.ui.fragment;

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
import android.widget.EditText;
import android.widget.LinearLayout;

import app.ble.BleCommands;
import app.ble.BleDataUtils;
import app.ble.FileLogger;
import app.ble.HexUtil;

import butterknife.BindView;

import util.ToastUtil;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseFragment;
import com.pelsanix.snr.ui.activity.UpdateInfo1Activity;
import com.pelsanix.snr.ui.activity.UpdateInfo2Activity;
import com.pelsanix.snr1.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.ParamItem;

import settings.AppSettings;

/**
 * Implements View.OnClickListener for the password button; onClick ignores every other view id.
 */
public class ParamListFragment extends AppBaseFragment implements View.OnClickListener {

    @BindView(R.id.btn_pwd_sure)
    Button m_btnSure;
    @BindView(R.id.edit_pwd)
    EditText m_etPwd;
    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    private CApplication app;
    private SlimAdapter adapter;
    /**
     * Shared with the application: it is set from app.bluetoothSocket on bus event 0, read by
     * every requestParam task and closed in onDetach.
     */
    private BluetoothSocket socket;
    /**
     * Filled only from the handler callback, in the order replies arrive. It is read by the
     * adapter and by the export in onEvent.
     */
    private List<ParamItem> params = new ArrayList<>();
    /**
     * Created with the looper of the thread that constructs the fragment, normally the main
     * thread, so rows built on executor tasks are added to params on that thread. Only what 1 is
     * used, and returning false lets Handler's own handleMessage run afterwards.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            if (msg.what == 1) {
                ParamItem item = (ParamItem) msg.obj;
                params.add(item);
                adapter.notifyDataSetChanged();
            }
            return false;
        }
    });
    /**
     * Request codes that tell the two editor activities apart in onActivityResult.
     */
    private int requestInfo1 = 1;
    private int requestInfo2 = 2;
    /**
     * The row last tapped for editing. It is set in the row click listener and read in
     * onActivityResult.
     */
    private ParamItem pendingParam;
    /**
     * Starts at 2 and is set to 0, 1 or 2 by onClick. It decides which registers loadParams
     * requests and whether export is allowed.
     */
    private int permissionLevel = 2;
    /**
     * Labels for register 150, picked by the index the device returns. There are 36 entries, so
     * index 0 shows "1" and index 35 shows "2000".
     */
    String[] rangeOptions = new String[]{"1", "2", "3", "4", "5", "6", "8", "10", "15", "20", "25", "32", "40", "50", "65", "80", "100", "125", "150", "200", "250", "300", "350", "400", "450", "500", "600", "700", "800", "900", "1000", "1200", "1400", "1600", "1800", "2000"};

    @Override
    public int getLayoutId() {
        return R.layout.fragment_param_list;
    }

    /**
     * Creates the fragment with args as its arguments; the shown code of this class does not read
     * them.
     */
    public static ParamListFragment newInstance(Bundle args) {
        ParamListFragment fragment = new ParamListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads one parameter from the device on the app executor and, when the
     * reply is valid, posts a {@link ParamItem} to the handler, which adds it
     * to the list.
     */
    private void requestParam(int register, String title, int type, boolean ifshowLeft, boolean ifshowRight, int unitLeft, int unitRight, String[] values, int mul, boolean ifshow, boolean isShippable, boolean ifCanZero, boolean ifShowog) {

        // Each call queues its own task. socket is read inside the task, so the value used is the
        // one current when the task runs, not when it was queued.
        app.executor.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    OutputStream os = socket.getOutputStream();
                    InputStream is = socket.getInputStream();

                    if (os != null) {

                        // Chooses the last argument of buildCommand by register: 7 for 226 and
                        // 209, 3 for 218, 221, 233 and 274, and 0 for all others. For example,
                        // register 140 gets 0 and register 233 gets 3.
                        if (register != 226 && register != 209) {

                            if (register == 218 || register == 221 || register == 233 || register == 274) {
                                os.write(BleCommands.buildCommand((byte) 0x04, register, isShippable, 3));
                            } else {
                                os.write(BleCommands.buildCommand((byte) 0x04, register, isShippable, 0));
                            }

                        } else {
                            os.write(BleCommands.buildCommand((byte) 0x04, register, isShippable, 7));
                        }

                        os.flush();

                        // Sleeps 300 ms on the executor thread between flushing the command and
                        // reading the reply. An interrupt is only printed, and the read goes
                        // ahead.
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        String hex = BleDataUtils.readHexStream(is);

                        // An empty reply ends this request with no row and no log, so the list
                        // holds only registers that answered.
                        if (TextUtils.isEmpty(hex)) {
                            return;
                        }

                        Log.d("blueGetList", "cmd:" + register + "   Param:" + hex + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, register, isShippable, 0)));

                        if (BleDataUtils.verifyChecksum(hex)) {

                            // Strips spaces and takes characters 2 and 3, which is the second byte
                            // in hex. For a reply "01 04 02 00 05 ..." this gives "04", matching
                            // the 0x04 the command was built with. Any other code is logged under
                            // errorTest and produces no row.
                            String func = hex.replace(" ", "").substring(2, 4);

                            if (func.equals("04")) {

                                ParamItem item = null;
                                // parseByModel turns the reply into a string according to type.
                                // The item keeps this raw string; scaling and units are applied
                                // only when it is shown or exported.
                                String value = BleDataUtils.parseByModel(hex, type);

                                // With an options array, the reply is an index into it: "2" on
                                // register 178 gives the third label, fx_s. An empty value still
                                // makes a row with empty text, and an index at or past the array
                                // length leaves item null, so no row is posted.
                                if (values != null) {
                                    if (TextUtils.isEmpty(value)) {
                                        item = new ParamItem(title, "", ifshowLeft, ifshowRight, unitLeft, unitRight, register, values, mul, ifshow, isShippable, ifCanZero, ifShowog, type);
                                    } else {
                                        int pos = Integer.parseInt(value);
                                        if (pos < values.length) {
                                            item = new ParamItem(title, values[pos], ifshowLeft, ifshowRight, unitLeft, unitRight, register, values, mul, ifshow, isShippable, ifCanZero, ifShowog, type);
                                        }
                                    }
                                } else {
                                    item = new ParamItem(title, value, ifshowLeft, ifshowRight, unitLeft, unitRight, register, values, mul, ifshow, isShippable, ifCanZero, ifShowog, type);
                                }

                                // The item is built on the executor thread, but params and adapter
                                // are changed only in the handler callback.
                                if (item != null) {
                                    Message toMessage = handler.obtainMessage();
                                    toMessage.what = 1;
                                    toMessage.obj = item;
                                    handler.sendMessage(toMessage);
                                }

                            } else {
                                Log.d("errorTest", register + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, register, isShippable, 0)) + "   get:" + hex);
                            }

                        } else {
                            Log.d("errorTest", register + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, register, isShippable, 0)) + "   get:" + hex);
                        }

                    }

                } catch (UnsupportedEncodingException e) {
                    // Write and read errors are printed, and this register gets no row. Other
                    // requests are separate tasks with their own try blocks.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Requests the parameters visible at the given permission level.
     *
     * @param level permission level controlling which group of params to request
     */
    private void loadParams(int level) {

        // pri is true only at level 2. It is passed as the ifshow argument of many rows from here
        // on, so level 0 and 1 rows get that flag false.
        boolean pri = level == 2;

        // Register 201 is requested at every level and for every selectedIndex. Its options array
        // has two entries, so only a reply of 0 or 1 produces a row.
        requestParam(201, getString(R.string.txt_yy), 3, false, false, 0, 0, new String[]{getString(R.string.lg_zh), getString(R.string.lg_en)}, 1, true, true, false, false);

        // This register and the ones in the next few blocks are requested only when
        // app.selectedIndex is 1.
        if (app.selectedIndex == 1) {
            requestParam(244, getString(R.string.txt_nllc), 2, false, false, 0, 0, null, 10000, true, false, false, false);
        }

        if (app.selectedIndex == 1) {
            requestParam(134, getString(R.string.txt_rldw), 3, false, false, 0, 0, new String[]{"KW", "MW", "kJ/h", "MJ/h", "GJ/h"}, 1, true, true, false, false);
        }

        if (app.selectedIndex == 1) {
            requestParam(246, getString(R.string.txt_czms), 3, false, false, 0, 0, new String[]{getString(R.string.zz), getString(R.string.rl), getString(R.string.lr)}, 1, true, true, false, false);
        }

        if (app.selectedIndex == 1) {
            requestParam(247, getString(R.string.txt_wdznsj), 3, true, false, -4, 0, null, 1, true, true, true, false);
        }
        if (app.selectedIndex == 1) {
            requestParam(258, getString(R.string.txt_xwcsz), 3, true, false, -13, 0, null, 10, true, true, false, false);
        }
        // These registers are requested at every level. Rows are appended as replies arrive, so
        // the list order follows reply order, which matches this call order only if the executor
        // runs one task at a time.
        requestParam(140, getString(R.string.txt_lllc), 2, false, false, 0, 0, null, 10000, true, false, false, false);

        requestParam(116, getString(R.string.txt_lldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true, false, false);
        requestParam(117, getString(R.string.txt_sjdw), 3, false, false, 0, 0, new String[]{"s", "min", "h"}, 1, true, true, false, false);
        requestParam(118, getString(R.string.txt_ljlldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true, false, false);
        requestParam(202, getString(R.string.txt_llxsjd), 3, false, false, 0, 0, null, 1, pri, true, true, false);
        requestParam(142, getString(R.string.txt_llqc), 3, true, false, -2, 0, null, 10, true, true, false, false);
        requestParam(143, getString(R.string.txt_sjcs), 3, true, false, -5, 0, null, 1, true, true, true, false);
        requestParam(151, getString(R.string.txt_llfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f)}, 1, true, true, false, false);
        requestParam(178, getString(R.string.txt_clfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f), getString(R.string.fx_s)}, 1, true, true, false, false);

        // Level 0 stops after the block above. Levels 1 and 2 request everything below and differ
        // only in pri.
        if (level != 0) {

            if (app.selectedIndex == 1) {
                requestParam(250, getString(R.string.txt_nlmcscdl), 2, true, false, -14, 0, null, 1000, pri, false, false, false);
                requestParam(126, getString(R.string.txt_rlljzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                requestParam(128, getString(R.string.txt_rlljxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);
                requestParam(130, getString(R.string.txt_llljzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                requestParam(132, getString(R.string.txt_llljxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);

            }

            requestParam(108, getString(R.string.txt_zxllzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
            requestParam(110, getString(R.string.txt_zxllxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);
            requestParam(112, getString(R.string.txt_fxllzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
            requestParam(114, getString(R.string.txt_fxllxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);

            if (app.selectedIndex == 1) {

                requestParam(259, getString(R.string.txt_jwbc), 3, true, false, -13, 0, null, 10, pri, true, false, true);
                requestParam(260, getString(R.string.txt_cwbc), 3, true, false, -13, 0, null, 10, pri, true, false, true);
                requestParam(252, getString(R.string.txt_csjz), 3, false, false, 0, 0, new String[]{getString(R.string.shui), getString(R.string.txt_qita)}, 1, pri, true, false, false);
                requestParam(253, getString(R.string.txt_gkyl), 3, false, false, 0, 0, new String[]{"0.6MPa", "1.6MPa"}, 1, pri, true, false, false);
                requestParam(254, getString(R.string.txt_brr), 2, true, false, -11, 0, null, 100, pri, false, false, false);
                requestParam(256, getString(R.string.txt_md), 2, true, false, -12, 0, null, 100, pri, false, false, false);
                requestParam(248, getString(R.string.txt_dlsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, pri, true, false, false);
                requestParam(249, getString(R.string.txt_mcsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, pri, true, false, false);
                requestParam(261, getString(R.string.txt_nlzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, pri, true, false, false);

            }

            requestParam(144, getString(R.string.txt_btcjjg), 3, false, false, 0, 0, null, 1, pri, true, false, false);
            requestParam(145, getString(R.string.txt_btxmsj), 3, false, false, 0, 0, null, 1, pri, true, false, false);
            requestParam(146, getString(R.string.txt_ldxz), 2, false, false, 0, 0, null, 1000, pri, false, false, true);
            requestParam(148, getString(R.string.txt_cgqxs), 2, false, false, 0, 0, null, 100000, pri, false, false, false);
            // Register 150 uses the shared rangeOptions labels, read by index like any other
            // option row.
            requestParam(150, getString(R.string.txt_ghtc), 3, false, false, 0, 0, rangeOptions, 1, pri, true, false, false);
            requestParam(152, getString(R.string.txt_ldtz), 3, false, false, 0, 0, new String[]{getString(R.string.tz)}, 1, pri, true, false, false);
            requestParam(153, getString(R.string.txt_llzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, pri, true, false, false);
            requestParam(154, getString(R.string.txt_kgjcyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(155, getString(R.string.txt_kgjckz), 3, true, false, -2, 0, null, 1, pri, false, true, false);
            requestParam(156, getString(R.string.txt_fxsc), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(157, getString(R.string.txt_sbdz), 3, false, false, 0, 0, null, 1, pri, true, true, false);
            requestParam(158, getString(R.string.txt_btl), 3, false, false, 0, 0, new String[]{"1200", "2400", "4800", "9600", "19200", "38400", "57600"}, 1, pri, true, false, false);
            requestParam(159, getString(R.string.txt_llxzyn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);

            requestParam(160, getString(R.string.txt_llxzyx), 2, false, false, 0, 0, null, 1000, pri, false, false, false);
            requestParam(162, getString(R.string.txt_llxzxs1), 2, false, false, 0, 0, null, 10000, pri, false, false, false);
            requestParam(164, getString(R.string.txt_llxzd2), 2, false, false, 0, 0, null, 1000, pri, false, false, false);
            requestParam(166, getString(R.string.txt_llxzxs2), 2, false, false, 0, 0, null, 10000, pri, false, false, false);
            requestParam(168, getString(R.string.txt_llxzd3), 2, false, false, 0, 0, null, 1000, pri, false, false, false);
            requestParam(170, getString(R.string.txt_llxzxs3), 2, false, false, 0, 0, null, 10000, pri, false, false, false);
            requestParam(172, getString(R.string.txt_llxzd4), 2, false, false, 0, 0, null, 1000, pri, false, false, false);
            requestParam(174, getString(R.string.txt_llxzxs4), 2, false, false, 0, 0, null, 10000, pri, false, false, false);

            requestParam(176, getString(R.string.txt_ltmd), 2, true, false, -6, 0, null, 1000, pri, false, false, false);
            requestParam(179, getString(R.string.txt_jfyzyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(180, getString(R.string.txt_jfyzxs), 3, true, false, -8, 0, new String[]{"0.010", "0.020", "0.030", "0.050", "0.080", "0.100", "0.200", "0.300", "0.500", "0.800"}, 1, pri, true, false, false);
            requestParam(181, getString(R.string.txt_jfyzsj), 3, true, false, -5, 0, null, 1, pri, true, true, false);

            requestParam(182, getString(R.string.txt_dlsctzk), 2, false, false, 0, 0, null, 10000, pri, false, false, true);
            requestParam(184, getString(R.string.txt_dlsctzb), 2, false, false, 0, 0, null, 10000, pri, false, false, true);

            requestParam(186, getString(R.string.txt_mcsc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_pl), getString(R.string.txt_mc), getString(R.string.txt_bj)}, 1, pri, true, false, false);
            requestParam(187, getString(R.string.txt_wscjtgzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ddp), getString(R.string.txt_gdp)}, 1, pri, true, false, false);
            requestParam(188, getString(R.string.txt_plsx), 2, false, false, 0, 0, null, 10, pri, false, false, false);
            requestParam(190, getString(R.string.txt_mcdl), 2, true, false, -7, 0, null, 1000, pri, false, false, false);
            requestParam(192, getString(R.string.txt_mckd), 3, false, false, 0, 0, new String[]{"200ms", "100ms", "50ms", "20ms", "10ms", "50%"}, 1, pri, true, false, false);
            requestParam(193, getString(R.string.txt_bjscyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(194, getString(R.string.txt_kgbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(195, getString(R.string.txt_sxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(196, getString(R.string.txt_xxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(197, getString(R.string.txt_sxxbjxs), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(198, getString(R.string.txt_sxbjz), 3, true, false, -2, 0, null, 10, pri, true, false, false);
            requestParam(199, getString(R.string.txt_xxbjz), 3, true, false, -2, 0, null, 10, pri, true, false, false);
            requestParam(200, getString(R.string.txt_bjhc), 3, true, false, -2, 0, null, 10, pri, true, false, false);

            requestParam(203, getString(R.string.txt_txxylx), 3, false, false, 0, 0, new String[]{"Modbus", "BACnet"}, 1, pri, true, false, false);
            requestParam(204, getString(R.string.txt_txjyfs), 3, false, false, 0, 0, new String[]{getString(R.string.wjy), getString(R.string.jjy), getString(R.string.ojy)}, 1, pri, true, false, false);
            requestParam(205, getString(R.string.txt_zjjhlx), 3, false, false, 0, 0, new String[]{"1234", "2143", "3412", "4321"}, 1, pri, true, false, false);
            requestParam(206, getString(R.string.txt_mac), 3, false, false, 0, 0, null, 1, pri, true, true, false);
            requestParam(207, getString(R.string.txt_bnsbdz), 2, false, false, 0, 0, null, 1, pri, false, true, false);

            // Types 5, 6 and 7 are shown and exported as the raw parsed string, with no scaling,
            // units or integer handling. Register 209 here, and 226 below, also take 7 as the last
            // command argument.
            requestParam(209, getString(R.string.txt_lymc), 5, false, false, 0, 0, null, 1, pri, false, false, false);

            requestParam(216, getString(R.string.txt_lymm), 5, false, false, 0, 0, null, 1, pri, false, false, false);

            requestParam(218, getString(R.string.txt_yhmm), 6, false, false, 0, 0, null, 1, pri, false, false, false);

            requestParam(221, getString(R.string.txt_cjmm), 6, false, false, 0, 0, null, 1, pri, false, false, false);

            requestParam(236, getString(R.string.txt_bdxs), 2, false, false, 0, 0, null, 100000, pri, false, false, false);
            requestParam(224, getString(R.string.txt_kgjcsx), 3, false, false, 0, 0, null, 1, pri, false, true, false);
            requestParam(225, getString(R.string.txt_kgjcxx), 3, false, false, 0, 0, null, 1, pri, false, true, false);
            requestParam(226, getString(R.string.txt_cgqbm), 6, false, false, 0, 0, null, 1, pri, false, false, false);
            requestParam(233, getString(R.string.txt_cgqwh), 6, false, false, 0, 0, null, 1, pri, false, false, false);

            requestParam(238, getString(R.string.txt_lcpl), 3, false, false, 0, 0, new String[]{"3.15HZ", "6.25HZ", "12.5HZ", "25HZ"}, 1, pri, true, false, false);
            requestParam(239, getString(R.string.txt_zy), 3, false, false, 0, 0, new String[]{"X1", "X3", "X9"}, 1, pri, true, false, false);
            requestParam(240, getString(R.string.txt_csym), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(241, getString(R.string.txt_csll), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, pri, true, false, false);
            requestParam(242, getString(R.string.txt_csls), 2, false, false, 0, 0, null, 1000, pri, false, false, true);

            requestParam(265, getString(R.string.txt_lbkz), 3, false, false, 0, 0, null, 10, pri, true, false, false);
            requestParam(266, getString(R.string.txt_ocmzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_wy), getString(R.string.youyuan)}, 1, pri, true, false, false);
            requestParam(267, getString(R.string.txt_lcdl), 2, false, false, 0, 0, null, 10000, pri, false, false, false);
            requestParam(269, getString(R.string.txt_gp), 3, false, false, 0, 0, new String[]{"50HZ", "60HZ"}, 1, pri, true, false, false);
            requestParam(271, getString(R.string.txt_mdxs), 2, false, false, 0, 0, null, 100000, pri, false, false, false);

            requestParam(270, getString(R.string.txt_ld), 3, false, false, 0, 100, null, 100, pri, false, false, true);

            requestParam(273, getString(R.string.txt_gxlbsj), 3, false, false, 0, 0, null, 1, pri, true, true, false);

            if (app.selectedIndex == 1) {
                requestParam(262, getString(R.string.txt_bbqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, pri, true, false, false);
                requestParam(263, getString(R.string.txt_ddjlqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, pri, true, false, false);

                // Register 274 also takes 3 as the last command argument and is type 7, so it is
                // shown raw.
                requestParam(274, getString(R.string.txt_xtsj), 7, false, false, 0, 0, null, 1, pri, false, false, false);
            }

        }

        // Register 264 is queued after every other request, for any level but 0. Its single-option
        // row is the one onActivityResult handles with the extra settings reset.
        if (level != 0) {
            requestParam(264, getString(R.string.txt_hfccsz), 3, false, false, 0, 0, new String[]{getString(R.string.txt_hf)}, 1, pri, true, false, false);
        }
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onEvent(BusEvent event) {

        // Only codes 0 and 1 are handled; other codes do nothing.
        switch (event.getCode()) {
            case 0:
                // socket is assigned only here. This event must be delivered before a password is
                // confirmed, because every requestParam task calls getOutputStream on socket.
                socket = app.bluetoothSocket;
                break;

            case 1:

                // Export is allowed only at level 2. Because permissionLevel starts at 2, an
                // export before any password is entered passes this check, but params is empty
                // then, so nothing is written and no toast appears.
                if (permissionLevel == 2) {

                    if (params.size() != 0) {

                        // Each row becomes one line "title : value suffix", formatted the same way
                        // as in the list.
                        for (int i = 0; i < params.size(); i++) {

                            ParamItem item = params.get(i);
                            int type = item.type;

                            String value = item.value;
                            String suffix = "";

                            // Types 5, 6 and 7 keep the raw value and an empty suffix.
                            if (type == 5 || type == 6 || type == 7) {

                            } else {

                                // For an item with unit -13, no second unit, divisor 10 and raw
                                // value "215", the line written is "title : 21.5℃".
                                if (item.hasUnit) {
                                    suffix = suffix + unitSuffix(item.unit);
                                }

                                if (item.hasSecondUnit) {
                                    suffix = suffix + "/" + unitSuffix(item.secondUnit);
                                }

                                // Option rows already hold their label text, set by requestParam
                                // or onActivityResult, so only rows without options are scaled.
                                if (item.options != null) {// 如果不是数字

                                } else {//是数字

                                    if (!TextUtils.isEmpty(value)) {
                                        // Numeric values are scaled by divisor. For example, a raw
                                        // "12345" with divisor 10000 becomes "1.2345".
                                        value = String.valueOf(Float.parseFloat(item.value) / item.divisor);
                                    }
                                }

                                // Uses the raw value truncated toward zero, not the scaled one, so
                                // mul is not applied here. For example, a raw "12.9" is written as
                                // "12". An empty value is written as is.
                                if (item.showAsInteger && !TextUtils.isEmpty(item.value)) {// 如果要整型
                                    value = String.valueOf((int) Float.parseFloat(item.value));
                                }

                            }

                            // Float's string form switches to exponent notation for small results,
                            // so a raw "1" with divisor 100000 is written as "1.0E-5".
                            FileLogger.writeLine(params.get(i).title + " : " + value + suffix);
                        }

                        // The toast is shown once after the loop, and only when at least one row
                        // was written.
                        ToastUtil.show(getContext(), String.format(getString(R.string.txt_file_hint), FileLogger.getFilePath()));
                    }

                } else {
                    // Levels 0 and 1 get only the no-permission toast, and nothing is written.
                    ToastUtil.show(getContext(), getString(R.string.no_perssion));
                }

                break;
        }
    }

    @Override
    public void initView(View view) {
        // app is assigned only here, and onEvent, onClick, loadParams and onDetach all read it.
        app = (CApplication) getActivity().getApplication();
        m_btnSure.setOnClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Each ParamItem is bound to item_details. The injector recomputes the shown text from the
        // raw value on every bind, so writing a new value into an item and calling
        // notifyDataSetChanged is enough to refresh its row.
        adapter = SlimAdapter.create().register(R.layout.item_details, new SlimInjector<ParamItem>() {
            @Override
            public void onInject(ParamItem item, IViewInjector injector) {

                String value = item.value;
                int type = item.type;

                // Types 5, 6 and 7 show the raw string with no suffix or scaling.
                if (type == 5 || type == 6 || type == 7) {
                    injector.text(R.id.tv_content, item.value);
                } else {

                    String suffix = "";

                    if (item.hasUnit) {
                        suffix = suffix + unitSuffix(item.unit);
                    }

                    if (item.hasSecondUnit) {
                        suffix = suffix + "/" + unitSuffix(item.secondUnit);
                    }

                    // Option rows already hold the chosen label, so only rows without options are
                    // divided by divisor. For example, a raw "250" with divisor 100 shows "2.5".
                    if (item.options != null) {// 如果不是数字
                    } else {// 如果是数字

                        if (!TextUtils.isEmpty(item.value)) {
                            value = String.valueOf(Float.parseFloat(item.value) / item.divisor);
                        }
                    }

                    // Replaces the scaled value with the raw value truncated to an integer. mul is
                    // therefore ignored for these items. An empty value is shown as is.
                    if (item.showAsInteger && !TextUtils.isEmpty(item.value)) {// 如果要整型
                        value = String.valueOf((int) Float.parseFloat(item.value));
                    }

                    // The suffix is appended even when value is empty, so a numeric row with a
                    // unit and no value shows only the unit text.
                    injector.text(R.id.tv_content, value + suffix);

                }

                // The tap listener is bound to the row's linear view, so a tap anywhere on it
                // starts editing.
                injector.text(R.id.tv_title, item.title).clicked(R.id.linear, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Items with editable false cannot be edited. Tapping one does nothing.
                        if (item.editable) {
                            // pendingParam is the only link between this tap and onActivityResult,
                            // which writes the editor result into this same object.
                            pendingParam = item;
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("data", item);

                            // Option rows open UpdateInfo2Activity with the labels under "str" and
                            // request code 2. Other rows open UpdateInfo1Activity with request
                            // code 1. Both receive the item itself under "data".
                            if (item.options != null) {
                                bundle.putStringArray("str", item.options);
                                openActivityForResult(UpdateInfo2Activity.class, requestInfo2, bundle);
                            } else {
                                openActivityForResult(UpdateInfo1Activity.class, requestInfo1, bundle);
                            }
                        }
                    }
                });
            }
        }).attachTo(mRecyclerView);

        // The adapter gets params, the same list the handler appends to.
        adapter.updateData(params);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any result other than RESULT_OK, such as a cancelled editor, leaves pendingParam
        // unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestInfo1) {
                // UpdateInfo1Activity returns the new value as a String under "data". It replaces
                // the raw value, so it is divided by divisor when shown, just like a value read
                // from the device.
                String result = data.getExtras().getString("data");
                pendingParam.value = result;

                // Register 216 also stores the new value as the saved password in AppSettings.
                if (pendingParam.command == 216) {
                    AppSettings.getInstance().setPassword(pendingParam.value);
                }

                // Only the local item changes here; this method writes nothing to the socket.
                adapter.notifyDataSetChanged();
            } else if (requestCode == requestInfo2) {
                // The picker returns an index into pendingParam.options, not the option text.
                int result = data.getExtras().getInt("data");

                // For register 205 the chosen index is saved as the byte order.
                if (pendingParam.command == 205) {
                    AppSettings.getInstance().setByteOrder(result);
                }

                // Register 264, the factory reset (an option row), also resets the saved password
                // to "0000" and the byte order to 1.
                if (pendingParam.command == 264) {
                    AppSettings.getInstance().setPassword("0000");
                    AppSettings.getInstance().setByteOrder(1);
                }

                // The index is turned back into its label, so the row shows text. result must be
                // within options: for example, 3 on register 205 gives "4321".
                pendingParam.value = pendingParam.options[result];
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_pwd_sure) {
            // The input is trimmed, so leading and trailing spaces are ignored. An empty result
            // only shows the input_pwd toast.
            String pwd = m_etPwd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {
                ToastUtil.show(getContext(), getString(R.string.input_pwd));
            } else {
                // Accepts any of the three stored passwords from app.appHelper. Anything else
                // shows error_pwd and leaves the password panel in place.
                if (pwd.equals(app.appHelper.getPassword()) || pwd.equals(app.appHelper.getAdminPassword()) || pwd.equals(app.appHelper.getSuperPassword())) {

                    // The checks run in the order admin, user, super, and the last match wins.
                    // Input equal to both the admin and the user password gives 0, and input that
                    // also equals the super password gives 2.
                    if (pwd.equals(app.appHelper.getAdminPassword())) {
                        permissionLevel = 1;
                    }
                    if (pwd.equals(app.appHelper.getPassword())) {
                        permissionLevel = 0;
                    }
                    if (pwd.equals(app.appHelper.getSuperPassword())) {
                        permissionLevel = 2;
                    }

                    // Hiding the password panel also hides its button, so the requests are queued
                    // only once while the panel stays hidden.
                    mLinear.setVisibility(View.GONE);
                    mRecyclerView.setVisibility(View.VISIBLE);
                    loadParams(permissionLevel);
                } else {
                    ToastUtil.show(getContext(), getString(R.string.error_pwd));
                }
            }
        }
    }

    @Override
    public void onDetach() {
        // socket is the same object as app.bluetoothSocket, so this closes the application's
        // connection as well. It is closed on the executor, after what the screen queued on it
        // ("EMOFF" on leaving).
        app.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // The null check covers a detach that happens before any bus event with code 0
                    // has set socket.
                    if (socket != null) {
                        socket.close();
                        socket.getInputStream().close();
                        socket.getOutputStream().close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // super.onDetach runs at once; the close is only queued and happens later on the executor.
        super.onDetach();
    }

    //返回单位后缀名
    private String unitSuffix(int unit) {
        // Maps unit codes to display text. Codes not listed, such as -4 or 0, give an empty
        // string, so such rows show no suffix.
        switch (unit) {
            case -8:
                return "m/s";
            case -7:
                return "L/Pulse";
            case -6:
                return "g/cm3";
            case -5:
                return "s";
            case -2:
                return "%";
            case -14:
                return "kWh/Pulse";
            case -13:
                return "\u2103";
            case -12:
                return "kg/m3";
            case -11:
                return "kJ/(kg*\u2103)";
        }
        return "";
    }
}
