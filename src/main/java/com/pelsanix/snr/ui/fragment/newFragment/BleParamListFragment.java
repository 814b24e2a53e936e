/*
 * Reads a meter's parameters one at a time through the Bluetooth client and lists them, once a
 * password has set an access level. An accepted password stores permLevel and posts event 7. A
 * later event 8 builds the command list for the meter version and sends the first read. Each event
 * 5 answer is parsed into a row, index moves on, and the next read is sent until the list ends.
 * commands, index and items are the shared state: index points at the command whose answer is
 * awaited, and rows reach items only through handler. Events 10 and 11 pause and resume the chain,
 * 13 rereads it, 1 writes the rows to a file, and a timer resends a read that has stalled; tapping
 * an editable row opens one of two editor activities whose result updates the row.
 */
package com.pelsanix.snr.ui.fragment.newFragment;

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

import butterknife.BindView;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseFragment;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo1Activity;
import com.pelsanix.snr.ui.activity.ble.BleUpdateInfo2Activity;
import com.pelsanix.snr1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;
import app.ble.FileLogger;
import app.ble.HexUtil;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import util.ToastUtil;
import settings.AppSettings;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.BleMessage;
import model.CommandItem;
import model.ParamItem;

/**
 * Reads go out from buildCommandList, events 5, 11 and 13, and the timer, and every one of them
 * sends commands[index], so keeping index right is what keeps each answer paired with its read.
 */
public class BleParamListFragment extends AppBaseFragment implements View.OnClickListener {
    /**
     * m_btnSure and m_etPwd form the password panel inside mLinear; once a password is accepted,
     * onClick hides mLinear and shows mRecyclerView in its place.
     */
    @BindView(R.id.btn_pwd_sure)
    Button m_btnSure;
    @BindView(R.id.edit_pwd)
    EditText m_etPwd;
    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    /**
     * Set in initView from the host activity. buildCommandList, onClick and event 0 read the meter
     * version, selectedIndex, passwords and socket from it, so they rely on initView having run
     * first.
     */
    private CApplication app;

    /**
     * Created in initView; the handler callback and event 13 call notifyDataSetChanged on it.
     */
    private SlimAdapter adapter;
    /**
     * Rows in the order their answers were accepted. A rejected answer adds no row while index
     * still moves on, so items can be shorter than commands and items[i] need not belong to
     * commands[i].
     */
    private List<ParamItem> items = new ArrayList<>();
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * Copied from app by event 0 so that onDetach can close it; it stays null until that event
     * arrives.
     */
    private BluetoothSocket socket;
    /**
     * Resend timer started in initView and cancelled and cleared in onDetach.
     */
    private Timer timer;
    /**
     * The row last tapped; onActivityResult writes the editor's result into it, so it must be set
     * before an editor is opened.
     */
    private ParamItem selectedItem;
    /**
     * Bound to the looper of the thread that constructs the fragment, so parseResponse hands each
     * row to that thread instead of changing items and the adapter on the thread that delivered
     * the event.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // what 1 is the only message sent here, and its obj is the ParamItem to append.
            if (message.what == 1) {
                ParamItem item = (ParamItem) message.obj;
                items.add(item);
                adapter.notifyDataSetChanged();
            }
            // Returning false lets the Handler's own handleMessage run as well, which does nothing
            // for a plain Handler.
            return false;
        }
    });


    /**
     * Request codes that tell onActivityResult which editor returned: 1 for the free-text editor,
     * 2 for the option-list editor.
     */
    private int requestEdit = 1;
    private int requestSelect = 2;

    // access level chosen by the entered password
    private int permLevel = 2;

    /**
     * Reads in the order they are sent. buildCommandList appends to it and nothing in this class
     * removes entries, so each event 8 makes it longer.
     */
    private List<CommandItem> commands = new ArrayList<>();
    /**
     * Position in commands of the read now awaited. It starts at 0, moves on in event 5, and goes
     * back to 0 only in event 13; index == commands.size() means the chain has finished.
     */
    private int index = 0;
    /**
     * Set by event 10 and cleared by event 11; while it is set, event 5 drops answers without
     * moving index.
     */
    private boolean waiting = false;
    /**
     * index seen by the timer on its previous tick; 0 means nothing has been recorded yet.
     */
    private int lastIndex = 0;

    private boolean sending = false;

    /**
     * Options for 0x96. The meter's value is an index into this array, so a raw "3" shows as "4"
     * and a raw "0" as "1".
     */
    String[] rangeValues = {"1", "2", "3", "4", "5", "6", "8", "10", "15", "20", "25", "32", "40", "50", "65", "80", "100", "125", "150", "200", "250", "300", "350", "400", "450", "500", "600", "700", "800", "900", "1000", "1200", "1400", "1600", "1800", "2000"};

    /**
     * Stores param as the fragment's arguments and returns the new fragment.
     */
    public static BleParamListFragment newInstance(Bundle param) {

        BleParamListFragment fragment = new BleParamListFragment();
        fragment.setArguments(param);
        return fragment;
    }

    /**
     * Turns one answer into a row for the read of cmd. The answer must pass the checksum and carry
     * function code 04; otherwise the read rebuilt for cmd and the answer are logged and no row is
     * made. An accepted row is posted to handler rather than added here.
     */
    private void parseResponse(String msg, int cmd, String title, int type, boolean hasUnit, boolean hasSecondUnit, int unit, int secondUnit, String[] options, int divisor, boolean editable, boolean commandFlag, boolean showAsInteger, boolean signed) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }

        ParamItem item = null;
        Log.d("blueGetList", "cmd:" + cmd + "   Param:" + msg + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, cmd, commandFlag, 0)));
        if (BleDataUtils.verifyChecksum(msg)) {
            // Spaces are stripped and characters 2 and 3 taken, which is the second byte of the
            // hex text: for "01 04 ..." that is "04", the same code every read is built with.
            if (msg.replace(" ", "").substring(2, 4).equals("04")) {
                // type decides how parseByModel decodes the payload; all other arguments are only
                // copied onto the row.
                String value = BleDataUtils.parseByModel(msg, type);
                // For option lists the raw value is an index into options. An empty value still
                // adds a row with empty text, while an index outside 0..length-1 adds no row.
                if (options != null) {
                    if (TextUtils.isEmpty(value)) {
                        item = new ParamItem(title, "", hasUnit, hasSecondUnit, unit, secondUnit, cmd, options, divisor, editable, commandFlag, showAsInteger, signed, type);
                    } else {
                        // With the 0x74 options {L, m3, kg, t}, a value of "2" gives "kg", while
                        // "5" or "-1" gives no row at all.
                        int i = Integer.parseInt(value);
                        if (i < options.length && i >= 0) {
                            item = new ParamItem(title, options[i], hasUnit, hasSecondUnit, unit, secondUnit, cmd, options, divisor, editable, commandFlag, showAsInteger, signed, type);
                        }
                    }
                } else {
                    item = new ParamItem(title, value, hasUnit, hasSecondUnit, unit, secondUnit, cmd, options, divisor, editable, commandFlag, showAsInteger, signed, type);
                }

                // item is still null only when an option index fell outside the options array.
                if (item != null) {
                    Message m = handler.obtainMessage();
                    m.what = 1;
                    m.obj = item;
                    handler.sendMessage(m);
                }
            } else {
                // Wrong function code: the rebuilt read and the answer are logged for comparison,
                // and no row is made.
                Log.d("errorTest", cmd + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, cmd, commandFlag, 0)) + "   get:" + msg);
            }

        } else {
            // Failed checksum: the same log as above, and no row.
            Log.d("errorTest", cmd + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, cmd, commandFlag, 0)) + "   get:" + msg);
        }

    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }


    /**
     * Appends one read. Its arguments are kept in a CommandItem and passed back to parseResponse
     * when the answer for that read arrives.
     */
    private void addCommand(int command, String title, int type, boolean hasUnit, boolean hasSecondUnit, int unit, int secondUnit, String[] options, int divisor, boolean editable, boolean commandFlag, boolean showAsInteger, boolean signed) {
        CommandItem item = new CommandItem(command, title, type, hasUnit, hasSecondUnit, unit, secondUnit, options, divisor, editable, commandFlag, showAsInteger, signed);
        commands.add(item);
    }

    /**
     * Fills commands for the connected meter and permission level, then sends the first read. The
     * order of the addCommand calls is the order of the reads and of the rows. Level 0 gets only
     * the basic entries. Only level 2 sets isWeb, which is passed as editable and so decides
     * whether those rows open an editor.
     */
    private void buildCommandList(int permLevel) {

        // The latest Q70F meter gets its own shorter list with no selectedIndex checks; every
        // other version takes the else branch below.
        if (app.meterVersion == CApplication.MeterVersion.METER_VER_Q70F_LATEST) {
            boolean isWeb = false;
            if (permLevel == 2) {
                isWeb = true;
            }
            // Numeric rows show raw / divisor. With divisor 10000, a raw "123456" is shown
            // as 12.3456.
            addCommand(0x8C, getString(R.string.txt_lllc), 2, false, false, 0, 0, null, 10000, true, false, false, false);
            // Option rows show options[raw], so a raw "2" shows "kg".
            addCommand(0x74, getString(R.string.txt_lldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t"}, 1, true, true, false, false);
            addCommand(0x75, getString(R.string.txt_sjdw), 3, false, false, 0, 0, new String[]{"s", "min", "h"}, 1, true, true, false, false);

            // The divisor here is 100, while the other list uses 10 for 0x8E.
            addCommand(0x8E, getString(R.string.txt_llqc), 3, true, false, -2, 0, null, 100, true, true, false, false);
            // A raw "30" becomes "30.0" after the divisor of 1, then "30" as an integer row, then
            // "30s" with unit -5.
            addCommand(0x8F, getString(R.string.txt_sjcs), 3, true, false, -5, 0, null, 1, true, true, true, false);
            addCommand(0x97, getString(R.string.txt_llfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f)}, 1, true, true, false, false);
            // These reads are skipped at level 0, so a level 0 list here has six rows.
            if (permLevel != 0) {
                addCommand(0x92, getString(R.string.txt_ldxz), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                addCommand(0x94, getString(R.string.txt_cgqxs), 2, false, false, 0, 0, null, 100000, isWeb, false, false, false);
                addCommand(0x96, getString(R.string.txt_ghtc), 3, false, false, 0, 0, rangeValues, 1, isWeb, true, false, false);
                addCommand(0x98, getString(R.string.txt_ldtz), 3, false, false, 0, 0, new String[]{getString(R.string.tz)}, 1, isWeb, true, false, false);
                addCommand(0x99, getString(R.string.txt_llzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, isWeb, true, false, false);
                addCommand(0x9A, getString(R.string.txt_kgjcyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                // A raw "7" shows as "7%": divided by 1, truncated, then unit -2 adds the percent
                // sign.
                addCommand(0x9B, getString(R.string.txt_kgjckz), 3, true, false, -2, 0, null, 1, isWeb, false, true, false);
                addCommand(0x9F, getString(R.string.txt_llxzyn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                // In this list the four xzxs rows use divisor 1000, while the other list uses
                // 10000 for 0xA2, 0xA6, 0xAA and 0xAE.
                addCommand(0xA0, getString(R.string.txt_llxzyx), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA2, getString(R.string.txt_llxzxs1), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA4, getString(R.string.txt_llxzd2), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA6, getString(R.string.txt_llxzxs2), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA8, getString(R.string.txt_llxzd3), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xAA, getString(R.string.txt_llxzxs3), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xAC, getString(R.string.txt_llxzd4), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xAE, getString(R.string.txt_llxzxs4), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
            }

        } else {
            // Every other meter. selectedIndex == 1 adds extra rows, and many rows or labels
            // depend on version ranges tested with compareTo; a range closed with <= LATEST
            // includes both of its ends.
            boolean isWeb = false;
            if (permLevel == 2) {
                isWeb = true;
                // At level 2 this is the first read, ahead of every other row, and it is editable
                // whatever isWeb is.
                addCommand(0xC9, getString(R.string.txt_yy), 3, false, false, 0, 0, new String[]{getString(R.string.lg_zh), getString(R.string.lg_en)}, 1, true, true, false, false);
            }

            // The separate selectedIndex checks keep the order 0xF4, 0x86, 0xF6, 0xF7, 0x102, and
            // all of these come before 0x8C.
            if (app.selectedIndex == 1) {
                // Versions from Q53B1010 to Q53B_LATEST or from Q53J1020 to Q53J_LATEST, both ends
                // included, take the _v1 label.
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0xF4, getString(R.string.txt_nllc_v1), 2, false, false, 0, 0, null, 10000, true, false, false, false);
                } else {
                    addCommand(0xF4, getString(R.string.txt_nllc), 2, false, false, 0, 0, null, 10000, true, false, false, false);
                }

            }
            if (app.selectedIndex == 1) {
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    // Within that range, from Q53B1031 or Q53J1041 on, 0x86 gets a sixth option,
                    // kcal/h; elsewhere a raw "5" is out of range and produces no row.
                    if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1031) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                            (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1041) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                        addCommand(0x86, getString(R.string.txt_rldw_v1), 3, false, false, 0, 0, new String[]{"KW", "MW", "kJ/h", "MJ/h", "GJ/h", "kcal/h"}, 1, true, true, false, false);
                    } else {
                        addCommand(0x86, getString(R.string.txt_rldw_v1), 3, false, false, 0, 0, new String[]{"KW", "MW", "kJ/h", "MJ/h", "GJ/h"}, 1, true, true, false, false);
                    }
                } else {
                    addCommand(0x86, getString(R.string.txt_rldw), 3, false, false, 0, 0, new String[]{"KW", "MW", "kJ/h", "MJ/h", "GJ/h"}, 1, true, true, false, false);
                }
            }

            if (app.selectedIndex == 1) {
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0xF6, getString(R.string.txt_czms_v1), 3, false, false, 0, 0, new String[]{getString(R.string.zz), getString(R.string.rl), getString(R.string.lr)}, 1, true, true, false, false);
                } else {
                    addCommand(0xF6, getString(R.string.txt_czms), 3, false, false, 0, 0, new String[]{getString(R.string.zz), getString(R.string.rl), getString(R.string.lr)}, 1, true, true, false, false);
                }
            }
            if (app.selectedIndex == 1) {
                addCommand(0xF7, getString(R.string.txt_wdznsj), 3, true, false, -4, 0, null, 1, true, true, true, false);
            }


            if (app.selectedIndex == 1) {
                // A raw "235" over divisor 10 gives "23.5", and unit -13 then adds the degree
                // sign: "23.5℃".
                addCommand(0x102, getString(R.string.txt_xwcsz), 3, true, false, -13, 0, null, 10, true, true, false, false);
            }

            addCommand(0x8C, getString(R.string.txt_lllc), 2, false, false, 0, 0, null, 10000, true, false, false, false);
            // From Q53B1002 or Q53J1010 on, flow units add gal and Igal, so raw "4" and "5" give
            // rows only on those versions.
            if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1002) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                    (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                addCommand(0x74, getString(R.string.txt_lldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true, false, false);
            } else {
                addCommand(0x74, getString(R.string.txt_lldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t"}, 1, true, true, false, false);
            }
            addCommand(0x75, getString(R.string.txt_sjdw), 3, false, false, 0, 0, new String[]{"s", "min", "h"}, 1, true, true, false, false);

            // 0x76 is read only from Q53B1030 or Q53J1040 on.
            if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1030) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                    (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1040) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                addCommand(0x76, getString(R.string.txt_ljlldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true, false, false);
            }

            // No unit and divisor 1: a raw "3" becomes "3.0" and is then truncated back to "3".
            addCommand(0xCA, getString(R.string.txt_llxsjd), 3, false, false, 0, 0, null, 1, true, true, true, false);

            // A raw "55" over divisor 10 shows "5.5%".
            addCommand(0x8E, getString(R.string.txt_llqc), 3, true, false, -2, 0, null, 10, true, true, false, false);

            addCommand(0x8F, getString(R.string.txt_sjcs), 3, true, false, -5, 0, null, 1, true, true, true, false);
            addCommand(0x97, getString(R.string.txt_llfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f)}, 1, true, true, false, false);
            addCommand(0xB2, getString(R.string.txt_clfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f), getString(R.string.fx_s)}, 1, true, true, false, false);
            // Everything from here to the end of this block needs level 1 or 2. Apart from the
            // integer and fraction counters, which pass true, these rows can be edited only at
            // level 2.
            if (permLevel != 0) {

                // hasUnit is true with unit 0, and unitSymbol(0) returns an empty string, so no
                // suffix appears.
                if (app.selectedIndex == 1) {
                    if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1030) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                            (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1040) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                        addCommand(0xFA, getString(R.string.txt_nlmcscdl), 2, true, false, 0, 0, null, 1000, isWeb, false, false, false);
                    } else {
                        addCommand(0xFA, getString(R.string.txt_nlmcscdl), 2, true, false, 0, 0, null, 10000, isWeb, false, false, false);
                    }
                    // Integer rows show the raw value truncated to an integer, and the
                    // divisor is not applied.
                    addCommand(0x7E, getString(R.string.txt_rlljzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                    addCommand(0x80, getString(R.string.txt_rlljxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);
                    addCommand(0x82, getString(R.string.txt_llljzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                    addCommand(0x84, getString(R.string.txt_llljxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);
                }

                // Integer rows show the raw count truncated, and each paired fraction row shows
                // raw / 1000, so a raw "250" there shows "0.25".
                addCommand(0x6C, getString(R.string.txt_zxllzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                addCommand(0x6E, getString(R.string.txt_zxllxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);
                addCommand(0x70, getString(R.string.txt_fxllzs), 2, false, false, 0, 0, null, 1, true, false, true, false);
                addCommand(0x72, getString(R.string.txt_fxllxs), 2, false, false, 0, 0, null, 1000, true, false, false, false);

                if (app.selectedIndex == 1) {
                    // A raw "-15" over divisor 10 shows "-1.5℃".
                    addCommand(0x103, getString(R.string.txt_jwbc), 3, true, false, -13, 0, null, 10, isWeb, true, false, true);
                    addCommand(0x104, getString(R.string.txt_cwbc), 3, true, false, -13, 0, null, 10, isWeb, true, false, true);
                    addCommand(0xFC, getString(R.string.txt_csjz), 3, false, false, 0, 0, new String[]{getString(R.string.shui), getString(R.string.txt_qita)}, 1, isWeb, true, false, false);
                    addCommand(0xFD, getString(R.string.txt_gkyl), 3, false, false, 0, 0, new String[]{"0.6MPa", "1.6MPa"}, 1, isWeb, true, false, false);
                    // A raw "250" over divisor 100 shows "2.5kJ/(kg*℃)".
                    addCommand(0xFE, getString(R.string.txt_brr), 2, true, false, -11, 0, null, 100, isWeb, false, false, false);
                    addCommand(0x100, getString(R.string.txt_md), 2, true, false, -12, 0, null, 100, isWeb, false, false, false);

                    // From Q53B1030 or Q53J1040 on, both output rows use the _v1 labels with heat
                    // as their second option; older versions choose the second option by the range
                    // below.
                    if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1030) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                            (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1040) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                        addCommand(0xF8, getString(R.string.txt_dlsclx_v1), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.Opt_heat)}, 1, isWeb, true, false, false);
                        addCommand(0xF9, getString(R.string.txt_mcsclx_v1), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.Opt_heat)}, 1, isWeb, true, false, false);
                    } else {
                        // A range closed with < leaves out its upper version: Q53B1010 up to, but
                        // not including, Q53B1030.
                        if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1030) < 0) ||
                                (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1040) < 0)) {
                            addCommand(0xF8, getString(R.string.txt_dlsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.Opt_power)}, 1, isWeb, true, false, false);
                        } else {
                            addCommand(0xF8, getString(R.string.txt_dlsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, isWeb, true, false, false);
                        }
                        addCommand(0xF9, getString(R.string.txt_mcsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, isWeb, true, false, false);

                    }


                    addCommand(0x105, getString(R.string.txt_nlzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, isWeb, true, false, false);
                }
                // Newer versions read 0x144 instead of 0x92. A version in neither this range nor
                // the one below gets no row of either kind.
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1031) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1041) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0x144, getString(R.string.txt_ldxzls), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                } else {
                    if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1000) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1020) < 0) ||
                            (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1000) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1030) < 0)) {
                        // 0x92 uses divisor 1000 here, while the Q70F list uses 10000 for it.
                        addCommand(0x92, getString(R.string.txt_ldxz), 2, false, false, 0, 0, null, 1000, isWeb, false, false, true);
                    }
                }

                addCommand(0x94, getString(R.string.txt_cgqxs), 2, false, false, 0, 0, null, 100000, isWeb, false, false, false);
                addCommand(0x96, getString(R.string.txt_ghtc), 3, false, false, 0, 0, rangeValues, 1, isWeb, true, false, false);
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1010) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0x98, getString(R.string.txt_ldtz_v1), 3, false, false, 0, 0, new String[]{getString(R.string.tz)}, 1, isWeb, true, false, false);
                } else {
                    addCommand(0x98, getString(R.string.txt_ldtz), 3, false, false, 0, 0, new String[]{getString(R.string.tz)}, 1, isWeb, true, false, false);
                }

                addCommand(0x99, getString(R.string.txt_llzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, isWeb, true, false, false);
                addCommand(0x9A, getString(R.string.txt_kgjcyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0x9B, getString(R.string.txt_kgjckz), 3, true, false, -2, 0, null, 1, isWeb, false, true, false);
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1030) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0x9C, getString(R.string.txt_fxsc_v1), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                } else {
                    addCommand(0x9C, getString(R.string.txt_fxsc), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                }
                addCommand(0x9D, getString(R.string.txt_sbdz), 3, false, false, 0, 0, null, 1, isWeb, true, true, false);
                // A raw "3" shows "9600".
                addCommand(0x9E, getString(R.string.txt_btl), 3, false, false, 0, 0, new String[]{"1200", "2400", "4800", "9600", "19200", "38400", "57600"}, 1, isWeb, true, false, false);
                addCommand(0x9F, getString(R.string.txt_llxzyn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xA0, getString(R.string.txt_llxzyx), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA2, getString(R.string.txt_llxzxs1), 2, false, false, 0, 0, null, 10000, isWeb, false, false, false);
                addCommand(0xA4, getString(R.string.txt_llxzd2), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xA6, getString(R.string.txt_llxzxs2), 2, false, false, 0, 0, null, 10000, isWeb, false, false, false);
                addCommand(0xA8, getString(R.string.txt_llxzd3), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xAA, getString(R.string.txt_llxzxs3), 2, false, false, 0, 0, null, 10000, isWeb, false, false, false);
                addCommand(0xAC, getString(R.string.txt_llxzd4), 2, false, false, 0, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xAE, getString(R.string.txt_llxzxs4), 2, false, false, 0, 0, null, 10000, isWeb, false, false, false);
                // A raw "1000" over divisor 1000 shows "1.0g/cm3".
                addCommand(0xB0, getString(R.string.txt_ltmd), 2, true, false, -6, 0, null, 1000, isWeb, false, false, false);

                addCommand(0xB3, getString(R.string.txt_jfyzyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                // The selected string gets the suffix for unit -8, so index 0 shows "0.010m/s".
                addCommand(0xB4, getString(R.string.txt_jfyzxs), 3, true, false, -8, 0, new String[]{"0.010", "0.020", "0.030", "0.050", "0.080", "0.100", "0.200", "0.300", "0.500", "0.800"}, 1, isWeb, true, false, false);
                addCommand(0xB5, getString(R.string.txt_jfyzsj), 3, true, false, -5, 0, null, 1, isWeb, true, true, false);
                if ((app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B1020) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53B_LATEST) <= 0) ||
                        (app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J1030) >= 0 && app.meterVersion.compareTo(CApplication.MeterVersion.METER_VER_Q53J_LATEST) <= 0)) {
                    addCommand(0xB6, getString(R.string.txt_dlsctzk_v1), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                    addCommand(0xB8, getString(R.string.txt_dlsctzb_v1), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                } else {
                    addCommand(0xB6, getString(R.string.txt_dlsctzk), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                    addCommand(0xB8, getString(R.string.txt_dlsctzb), 2, false, false, 0, 0, null, 10000, isWeb, false, false, true);
                }
                addCommand(0xBA, getString(R.string.txt_mcsc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_pl), getString(R.string.txt_mc), getString(R.string.txt_bj)}, 1, isWeb, true, false, false);
                addCommand(0xBB, getString(R.string.txt_wscjtgzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ddp), getString(R.string.txt_gdp)}, 1, isWeb, true, false, false);
                addCommand(0xBC, getString(R.string.txt_plsx), 2, false, false, 0, 0, null, 10, isWeb, false, false, false);
                // Unit -7 maps to an empty suffix, so hasUnit adds nothing to this row.
                addCommand(0xBE, getString(R.string.txt_mcdl), 2, true, false, -7, 0, null, 1000, isWeb, false, false, false);
                addCommand(0xC0, getString(R.string.txt_mckd), 3, false, false, 0, 0, new String[]{"200ms", "100ms", "50ms", "20ms", "10ms", "50%"}, 1, isWeb, true, false, false);
                addCommand(0xC1, getString(R.string.txt_bjscyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xC2, getString(R.string.txt_kgbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xC3, getString(R.string.txt_sxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xC4, getString(R.string.txt_xxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xC5, getString(R.string.txt_sxxbjxs), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xC6, getString(R.string.txt_sxbjz), 3, true, false, -2, 0, null, 10, isWeb, true, false, false);

                addCommand(0xC7, getString(R.string.txt_xxbjz), 3, true, false, -2, 0, null, 10, isWeb, true, false, false);
                addCommand(0xC8, getString(R.string.txt_bjhc), 3, true, false, -2, 0, null, 10, isWeb, true, false, false);
                addCommand(0xCB, getString(R.string.txt_txxylx), 3, false, false, 0, 0, new String[]{"Modbus", "BACnet"}, 1, isWeb, true, false, false);
                addCommand(0xCC, getString(R.string.txt_txjyfs), 3, false, false, 0, 0, new String[]{getString(R.string.wjy), getString(R.string.jjy), getString(R.string.ojy)}, 1, isWeb, true, false, false);
                // onActivityResult stores the chosen position, not its text, as the app's byte
                // order.
                addCommand(0xCD, getString(R.string.txt_zjjhlx), 3, false, false, 0, 0, new String[]{"1234", "2143", "3412", "4321",}, 1, isWeb, true, false, false);
                addCommand(0xCE, getString(R.string.txt_mac), 3, false, false, 0, 0, null, 1, isWeb, true, true, false);
                addCommand(0xCF, getString(R.string.txt_bnsbdz), 2, false, false, 0, 0, null, 1, isWeb, false, true, false);
                // Rows of types 5, 6 and 7 are shown raw. 0xD1 and 0xE2 are sent with length 7,
                // 0xDA, 0xDD, 0xE9 and 0x112 with length 3, and 0xD8 with length 0.
                addCommand(0xD1, getString(R.string.txt_lymc), 5, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xD8, getString(R.string.txt_lymm), 5, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xDA, getString(R.string.txt_yhmm), 6, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xDD, getString(R.string.txt_cjmm), 6, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xEC, getString(R.string.txt_bdxs), 2, false, false, 0, 0, null, 100000, isWeb, false, false, false);
                addCommand(0xE0, getString(R.string.txt_kgjcsx), 3, false, false, 0, 0, null, 1, isWeb, false, true, false);
                addCommand(0xE1, getString(R.string.txt_kgjcxx), 3, false, false, 0, 0, null, 1, isWeb, false, true, false);
                addCommand(0xE2, getString(R.string.txt_cgqbm), 6, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xE9, getString(R.string.txt_cgqwh), 6, false, false, 0, 0, null, 1, isWeb, false, false, false);
                addCommand(0xEE, getString(R.string.txt_lcpl), 3, false, false, 0, 0, new String[]{"3.15HZ", "6.25HZ", "12.5HZ", "25HZ"}, 1, isWeb, true, false, false);
                addCommand(0xEF, getString(R.string.txt_zy), 3, false, false, 0, 0, new String[]{"X1", "X3", "X9",}, 1, isWeb, true, false, false);
                addCommand(0xF0, getString(R.string.txt_csym), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xF1, getString(R.string.txt_csll), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, isWeb, true, false, false);
                addCommand(0xF2, getString(R.string.txt_csls), 2, false, false, 0, 0, null, 1000, isWeb, false, false, true);
                addCommand(0x109, getString(R.string.txt_lbkz), 3, false, false, 0, 0, null, 10, isWeb, true, false, false);
                addCommand(0x10A, getString(R.string.txt_ocmzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_wy), getString(R.string.youyuan)}, 1, isWeb, true, false, false);
                addCommand(0x10B, getString(R.string.txt_lcdl), 2, false, false, 0, 0, null, 10000, isWeb, false, false, false);
                addCommand(0x10D, getString(R.string.txt_gp), 3, false, false, 0, 0, new String[]{"50HZ", "60HZ"}, 1, isWeb, true, false, false);
                addCommand(0x10F, getString(R.string.txt_mdxs), 2, false, false, 0, 0, null, 100000, isWeb, false, false, false);
                addCommand(0x10E, getString(R.string.txt_ld), 3, false, false, 0, 100, null, 100, isWeb, false, false, true);
                addCommand(0x111, getString(R.string.txt_gxlbsj), 3, false, false, 0, 0, null, 1, isWeb, true, true, false);
                // With selectedIndex == 1, three more rows close the level block, the last of them
                // a type 7 row.
                if (app.selectedIndex == 1) {
                    addCommand(0x106, getString(R.string.txt_bbqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, isWeb, true, false, false);
                    addCommand(0x107, getString(R.string.txt_ddjlqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, isWeb, true, false, false);
                    addCommand(0x112, getString(R.string.txt_xtsj), 7, false, false, 0, 0, null, 1, isWeb, false, false, false);
                }
            }


            // This is the last row of the list, added for levels 1 and 2 after every selectedIndex
            // block.
            if (permLevel != 0) {
                addCommand(0x108, getString(R.string.txt_hfccsz), 3, false, false, 0, 0, new String[]{getString(R.string.txt_hf),}, 1, isWeb, true, false, false);

            }
        }

        // This reads index, not 0. On the first call index is 0; after a finished chain it equals
        // the old size, which is the first entry just appended, and mid-chain it resends the read
        // already awaited.
        CommandItem item = commands.get(index);

        int command = item.address;
        // the read length depends on the command
        byte[] commandData;
        // The same length choice is repeated in events 5, 11 and 13 and in the timer, so a read
        // that needs another length must be added in all five places.
        if (command == 0xda || command == 0xdd || command == 0xe9 || command == 0x112) {
            commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 3);
        } else if (command == 0xd1 || command == 0xe2) {
            commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 7);
        } else {
            commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 0);
        }
        // The address is passed as a decimal string, so 0x8C becomes "140".
        BleClient.getInstance().sendCommand(commandData, item.address + "", false, 2);
    }

    /**
     * Dispatches bus events by code: 0 keeps the socket, 1 exports rows, 5 handles an answer, 8
     * builds the list, 10 and 11 pause and resume, 13 rereads. Any other code is ignored.
     */
    @Override
    public void onEvent(BusEvent event) {

        switch (event.getCode()) {

            case 0: {
                socket = app.bluetoothSocket;
                break;
            }
            case 1: {
                // With no rows there is nothing to export: no file line and no toast.
                if (items.size() == 0) {

                    return;
                }

                // Each row is formatted exactly as onInject formats it, so any change to one must
                // be made in both.
                for (int i = 0; i < items.size(); i++) {
                    String unit = "";

                    ParamItem item = items.get(i);

                    String content = "";
                    // Types 5, 6 and 7 are written as the raw value, with no divisor and no
                    // suffix.
                    if (item.type == 5 || item.type == 6 || item.type == 7) {
                        content = item.value;
                    } else {
                        // hasUnit looks up unit, not secondUnit, in unitSymbol. For example,
                        // unit -2 appends "%" and -5 appends "s".
                        if (item.hasUnit) {
                            unit += unitSymbol(item.unit);
                        }

                        if (item.hasSecondUnit) {
                            unit += "/" + unitSymbol(item.secondUnit);
                        }

                        if (item.options != null) {
                            content = item.value;
                        } else {
                            content = item.value;
                            if (!TextUtils.isEmpty(item.value)) {
                                // The value is raw / divisor as a double string: "1500" with
                                // divisor 1000 gives "1.5", and "12" with divisor 10 gives
                                // "1.2".
                                content = Double.parseDouble(item.value) / item.divisor + "";
                            }
                        }

                        // Rows shown as integers replace the text with the raw value truncated toward
                        // zero, so "12.9" gives "12"; an empty value stays empty. This happens
                        // before the suffix is added.
                        if (item.showAsInteger && !TextUtils.isEmpty(item.value)) {
                            content = (int) Double.parseDouble(item.value) + "";
                        }

                        content += unit;
                    }
                    // One line per row, title then " : " then the text, such as a title followed
                    // by "5.5%".
                    FileLogger.writeLine(items.get(i).title + " : " + content);
                }
                // txt_file_hint is filled in with the log file's path.
                ToastUtil.show(getContext(), String.format(getString(R.string.txt_file_hint), FileLogger.getFilePath()));
                break;
            }
            case 5: {
                // Before the first build commands is empty, so an answer that arrives then does
                // nothing.
                if (commands.size() > 0) {
                    // The answer is dropped and index stays put, so the chain waits for event 11
                    // to resend commands[index].
                    if (waiting) {
                        return;
                    }

                    BleMessage msg = (BleMessage) event.getData();

                    // An answer that arrives after the chain has ended only posts 17 again.
                    if (index == commands.size()) {
                        EventBus.getDefault().post(new BusEvent<>(17));
                        return;
                    }

                    CommandItem item = commands.get(index);
                    // The answer is taken to belong to commands[index]; nothing here checks it
                    // against that read's address.
                    parseResponse(msg.getData(), item.address, item.title, item.type, item.hasUnit, item.hasSecondUnit, item.unit, item.secondUnit, item.options, item.divisor, item.editable, item.commandFlag, item.showAsInteger, item.signed);

                    // index moves on even when parseResponse added no row.
                    index++;
                    // The next read goes out at once, so the chain runs at the pace of the
                    // answers.
                    if (index < commands.size()) {
                        CommandItem item1 = commands.get(index);

                        int command1 = item1.address;

                        byte[] commandData1;
                        if (command1 == 0xda || command1 == 0xdd || command1 == 0xe9 || command1 == 0x112) {
                            commandData1 = BleCommands.buildCommand((byte) 4, command1, commands.get(index).commandFlag, 3);
                        } else if (command1 == 0xd1 || command1 == 0xe2) {
                            commandData1 = BleCommands.buildCommand((byte) 4, command1, commands.get(index).commandFlag, 7);
                        } else {
                            commandData1 = BleCommands.buildCommand((byte) 4, command1, commands.get(index).commandFlag, 0);
                        }

                        BleClient.getInstance().sendCommand(commandData1, commands.get(index).address + "", false, 2);

                    } else {
                        // 17 marks the end of the chain, and it is posted together with 9.
                        EventBus.getDefault().post(new BusEvent<>(17));
                        // Every read is done, so the readings paused by event 7 resume.
                        EventBus.getDefault().post(new BusEvent<>(9));
                    }
                }

                break;
            }
            case 10: {
                // Pauses the chain: answers are ignored until event 11 clears the flag.
                waiting = true;

                break;
            }
            case 13: {
                // A reread starts only once index has reached commands.size(), and not before
                // the password has built the list. Part-way through the chain, it only shows the
                // loading toast.
                if (index != commands.size()) {
                    ToastUtil.show(getContext(), getString(R.string.is_loading));
                } else if (commands.size() > 0) {
                    // Rows are cleared and index reset, but commands is kept, so the reread uses
                    // the same list built for the same permLevel.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new BusEvent<>(15));
                    index = 0;
                    CommandItem item = commands.get(index);

                    int command = item.address;
                    byte[] commandData;
                    if (command == 0xda || command == 0xdd || command == 0xe9 || command == 0x112) {
                        commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 3);
                    } else if (command == 0xd1 || command == 0xe2) {
                        commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 7);
                    } else {
                        commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 0);
                    }
                    BleClient.getInstance().sendCommand(commandData, item.address + "", false, 2);

                }
                break;
            }

            case 11: {
                // Resumes by sending commands[index] again, since any answer that came while
                // paused was dropped.
                waiting = false;

                // Nothing is resent once the chain has finished.
                if (index > (commands.size() - 1)) {

                    return;
                }
                CommandItem item = commands.get(index);
                int command = item.address;
                byte[] commandData;
                if (command == 0xda || command == 0xdd || command == 0xe9 || command == 0x112) {
                    commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 3);
                } else if (command == 0xd1 || command == 0xe2) {
                    commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 7);
                } else {
                    commandData = BleCommands.buildCommand((byte) 4, command, item.commandFlag, 0);
                }
                BleClient.getInstance().sendCommand(commandData, item.address + "", false, 2);

                break;
            }
            case 8: {
                // Runs on handler's looper after 2 s, unless the fragment is detached first. Each
                // event 8 appends another full set to commands and sends commands[index].
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 15 is posted at the start of each pass, here and in event 13.
                        EventBus.getDefault().post(new BusEvent<>(15));
                        // Uses permLevel as it stands when the delay ends, not when event 8
                        // arrived.
                        buildCommandList(permLevel);
                    }
                }, 2000);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void initView(View v) {
        // app must be set here before any click or event uses it.
        app = (CApplication) getActivity().getApplication();
        m_btnSure.setOnClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Each row is drawn from item_details: the formatted value in tv_content, the title in
        // tv_title, and the click handler on linear.
        adapter = SlimAdapter.create().register(R.layout.item_details, new SlimInjector<ParamItem>() {
            @Override
            public void onInject(final ParamItem item, IViewInjector injector) {

                String content = "";

                // For a row with divisor 10 and no unit, such as 0xBC, a raw "500" shows "50.0".
                if (item.type == 5 || item.type == 6 || item.type == 7) {
                    content = item.value;
                } else {
                    String unit = "";
                    if (item.hasUnit) {
                        unit += unitSymbol(item.unit);
                    }

                    if (item.hasSecondUnit) {
                        unit += "/" + unitSymbol(item.secondUnit);
                    }

                    if (item.options != null) {
                        content = item.value;
                    } else {
                        content = item.value;
                        if (!TextUtils.isEmpty(item.value)) {
                            content = Double.parseDouble(item.value) / item.divisor + "";
                        }
                    }

                    if (item.showAsInteger && !TextUtils.isEmpty(item.value)) {
                        content = (int) Double.parseDouble(item.value) + "";
                    }

                    content += unit;
                }

                injector.text(R.id.tv_content, content)
                        .text(R.id.tv_title, item.title)
                        .clicked(R.id.linear, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Rows not editable ignore clicks. Below level 2, isWeb is
                                // false, so every row added with isWeb ignores clicks too.
                                if (item.editable) {
                                    selectedItem = item;
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("data", item);

                                    // Rows without options open the text editor with request 1;
                                    // option rows open the list editor with request 2 and the
                                    // options under "str". Both editors get the row under "data".
                                    if (item.options == null || item.options.length == 0) {
                                        openActivityForResult(BleUpdateInfo1Activity.class, requestEdit, bundle);
                                    } else {
                                        bundle.putStringArray("str", item.options);
                                        openActivityForResult(BleUpdateInfo2Activity.class, requestSelect, bundle);
                                    }
                                }
                            }
                        });
            }
        }).attachTo(mRecyclerView);
        adapter.updateData(items);
        // Runs first after 2 s and then about every 3 s after the previous run, on the timer's own
        // thread.
        timer = new Timer();
        // resend the current command when no answer has advanced the index
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (commands == null || commands.size() == 0) {
                    return;
                }
                // Only reads strictly between the first and the last are resent: with 20 commands
                // that means index 1 to 18.
                if (index > 0 && index < (commands.size() - 1)) {
                    Log.d("position", "p:" + lastIndex + "  i:" + index);
                    // The first tick inside the window only records index.
                    if (lastIndex == 0) {
                        lastIndex = index;
                    } else {
                        // The same index on two ticks 3 s apart means no answer moved the chain,
                        // so the read is sent again. lastIndex is left unchanged, so the resend
                        // repeats on every tick until an answer arrives.
                        if (lastIndex == index) {

                            int command = commands.get(index).address;
                            byte[] commandData;
                            if (command == 0xda || command == 0xdd || command == 0xe9 || command == 0x112) {
                                commandData = BleCommands.buildCommand((byte) 4, command, commands.get(index).commandFlag, 3);
                            } else if (command == 0xd1 || command == 0xe2) {
                                commandData = BleCommands.buildCommand((byte) 4, command, commands.get(index).commandFlag, 7);
                            } else {
                                commandData = BleCommands.buildCommand((byte) 4, command, commands.get(index).commandFlag, 0);
                            }

                            BleClient.getInstance().sendCommand(commandData, commands.get(index).address + "", false, 2);

                        } else {
                            lastIndex = index;
                        }
                    }
                } else if (index == items.size() - 1) {
                    // Outside the window, it posts 9 whenever index equals items.size() - 1; with
                    // 10 commands, 10 rows and index 9, this repeats on every tick.
                    EventBus.getDefault().post(new BusEvent<>(9));
                }

            }
        }, 2000, 3000);


    }


    @Override
    public int getLayoutId() {
        return R.layout.fragment_param_list;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled editor changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestEdit) {
                Bundle bundle = data.getExtras();
                // The text is stored as returned, and display then applies the row's divisor to it
                // like any raw value.
                selectedItem.value = bundle.getString("data");

                // A new value for 0xD8 is also saved as the app password.
                if (selectedItem.command == 0xd8) {
                    AppSettings.getInstance().setPassword(selectedItem.value);
                }

                adapter.notifyDataSetChanged();
            } else if (requestCode == requestSelect) {
                Bundle bundle = data.getExtras();
                // position indexes options, so it must lie within its bounds.
                int position = bundle.getInt("data");

                // For 0xCD the position itself, 0 to 3, is stored as the byte order.
                if (selectedItem.command == 0xcd) {
                    AppSettings.getInstance().setByteOrder(position);
                }

                // 0x108, the factory reset (an option row), also resets the stored password and
                // byte order.
                if (selectedItem.command == 0x108) {
                    AppSettings.getInstance().setPassword("0000");
                    AppSettings.getInstance().setByteOrder(1);
                }

                // The row now shows the chosen text; for example, position 3 of the baud list
                // shows "9600".
                selectedItem.value = selectedItem.options[position];

                adapter.notifyDataSetChanged();
            }
        }

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_pwd_sure) {
            String pwd = m_etPwd.getText().toString().trim();
            if (TextUtils.isEmpty(pwd)) {

                ToastUtil.show(getContext(), getString(R.string.input_pwd));
                return;
            }
            // The text must equal one of the three stored passwords, or the error toast is shown
            // and nothing else happens.
            if (pwd.equals(app.appHelper.getPassword()) || pwd.equals(app.appHelper.getAdminPassword()) || pwd.equals(app.appHelper.getSuperPassword())) {

            } else {
                ToastUtil.show(getContext(), getString(R.string.error_pwd));
                return;
            }

            // The checks run in the order admin, user, super, so if two stored passwords are the
            // same the later match wins: equal user and admin passwords give level 0.
            if (pwd.equals(app.appHelper.getAdminPassword())) {
                permLevel = 1;
            }
            if (pwd.equals(app.appHelper.getPassword())) {
                permLevel = 0;
            }
            if (pwd.equals(app.appHelper.getSuperPassword())) {
                permLevel = 2;
            }

            // The list takes the place of the password panel.
            mLinear.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);

            // The command list is not built here; buildCommandList runs only on a later event 8,
            // which reads permLevel at that time.
            EventBus.getDefault().post(new BusEvent<>(7));

        }

    }

    @Override
    public void onDetach() {
        // Cancelling the timer here stops it from resending reads after detach, and the
        // handler drops the delayed list build of event 8.
        handler.removeCallbacksAndMessages(null);
        try {
            if (socket != null) {

                // Closes the socket kept by event 0, then its input and output streams.
                socket.close();
                socket.getInputStream().close();
                socket.getOutputStream().close();
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Maps the codes passed as unit or secondUnit to a suffix. Codes 1, -3, -4 and -7, and any
     * code not listed, give an empty string.
     */
    private String unitSymbol(int unit) {
        // Used by onInject and by event 1 for both unit and secondUnit, and an empty result adds
        // nothing to the text.
        String result = "";
        switch (unit) {
            case 1:
                break;
            case -2:
                result = "%";
                break;
            case -3:
                break;
            case -13:
                result = "℃";
                break;
            case -12:
                result = "kg/m3";
                break;
            case -11:
                result = "kJ/(kg*℃)";
                break;
            case -7:
                break;
            case -6:
                result = "g/cm3";
                break;
            case -5:
                result = "s";
                break;
            case -4:
                break;
            case -14:
                result = "kWh/Pulse";
                break;
            case -8:
                result = "m/s";
                break;
        }
        return result;
    }
}
