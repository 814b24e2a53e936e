/*
 * Reads a meter's values over Bluetooth into a RecyclerView list in two phases: a step pass that
 * builds one row per value, then timed poll cycles that update those rows in place. Event 0 builds
 * the step list for variant A or B, chosen by app.selectedIndex, and sends the first read. Each
 * reply comes back as bus event 2, is parsed into a BleDetailItem and posted to the handler as
 * what 1, and then the next read is sent until stepIndex reaches stepList.size(). The first
 * finished pass starts a Timer whose what 3 rebuilds pollList and sends its first read; each poll
 * reply arrives as event 3, becomes a BleValue posted as what 4, and the next entry is read.
 * Unit-only commands fill the unit strings that unitSuffix appends when rows are drawn, and events
 * 7, 9 and 12 pause, resume and restart.
 */
package com.pelsanix.snr.ui.fragment.newFragment;

import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import butterknife.BindView;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseFragment;
import com.pelsanix.snr1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;
import app.ble.NumberFormatter;
import util.ToastUtil;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import bean.BleDetailItem;
import model.BleMessage;
import bean.BlePollItem;
import bean.BleValue;

/**
 * 监视的fragment
 */

public class BleLookFragment extends AppBaseFragment{
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    /**
     * Rows shown by the adapter, in the order the step replies arrived. The handler's key scans
     * rely on that order: row 108 comes before 112, and row 122 comes before 124 and before the
     * appended difference row.
     */
    private List<BleDetailItem> items = new ArrayList<>();
    private SlimAdapter adapter;
    /**
     * Unit texts filled from replies to the unit-only commands 116, 117, 118, 134 and 135, and
     * read by unitSuffix each time a row is drawn. They stay empty until those replies arrive, so
     * rows drawn earlier show no unit.
     */
    private String unit116 = "";
    private String unit117 = "";
    private String unit118 = "";
    private String unit134 = "";
    private String unit135 = "";
    /**
     * Created at the end of the first completed step pass and never recreated while non-null;
     * cancelled and cleared in onDetach.
     */
    private Timer timer;
    /**
     * Taken from the application on event 0 and used here only to be closed in onDetach.
     */
    BluetoothSocket socket;
    /**
     * Set by event 7 and cleared by event 9. While true, what 3 does not rebuild the poll list and
     * event 3 drops poll replies.
     */
    private boolean paused = false;
    /**
     * Set only by a restart (event 12) and never cleared; once true, the end of a pass no longer
     * posts event 8 while paused.
     */
    private boolean finished = false;
    /**
     * Reads of the step pass, sent strictly one at a time in list order. stepIndex ==
     * stepList.size() marks the pass as complete and gates polling, restarting and event 8.
     */
    private List<BlePollItem> stepList = new ArrayList<>();
    /**
     * Reads of the current poll cycle. It is rebuilt on each what 3, and emptied after the last
     * reply or on pause; event 12 requires it to be empty.
     */
    private List<BlePollItem> pollList = new ArrayList<>();
    /**
     * Position in stepList of the entry whose reply is awaited; each event 2 reply is matched to
     * it by position alone.
     */
    private int stepIndex = 0;
    /**
     * Position in pollList of the entry whose reply is awaited; reset to 0 when a cycle ends, on
     * resume and on rebuild.
     */
    private int pollIndex = 0;
    private CApplication app;

    /**
     * Every change to rows caused by a reply goes through this handler, including the Timer
     * thread's ticks. Handler(Callback) without a looper uses the looper of the thread that
     * creates the fragment, so list edits and redraws run there. Codes: 1 adds a step row, 2 only
     * redraws, 3 starts a poll cycle, 4 updates a row from a poll value.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    BleDetailItem item = (BleDetailItem) msg.obj;
                    // Most keys add a row. The fraction keys 132, 128 and 110 are merged into
                    // another row instead, while 114 and 124 also append a derived row.
                    switch (item.key) {
                        case 132:
                            // The 132 reply is a fraction in thousandths. It is divided by 1000
                            // and added to row 130 rather than given its own row, e.g. row 130 =
                            // 12 and reply 345 give 12.345. With no 130 row, the reply is dropped.
                            double val132 = Double.parseDouble(item.value) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 130) {
                                    double val130 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val130 + val132) + "";
                                    break;
                                }
                            }
                            break;
                        case 128:
                            // Same merge as for 132: the reply divided by 1000 is added to row
                            // 126, and no row is added for 128.
                            double val128 = Double.parseDouble(item.value) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 126) {
                                    double val126 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val126 + val128) + "";
                                    break;
                                }
                            }
                            break;
                        case 110:
                            // Same merge: the reply divided by 1000 is added to row 108, so no row
                            // with key 110 is added in the step pass.
                            double val110 = Double.parseDouble(item.value) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 108) {
                                    double val108 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val108 + val110) + "";
                                    break;
                                }
                            }
                            break;
                        case 114:
                            // Adds the fraction to row 112 and then appends the net row, which is
                            // the value of row 108 (plus any 110 row) minus the new row 112. For
                            // example, 108 = 100.125, 112 = 40 and reply 250 give 112 = 40.25 and
                            // a net of 59.875. Because the loop breaks at row 112, row 108 must
                            // come before it, which the step order ensures.
                            double val114 = Double.parseDouble(item.value) / 1000;
                            double total = 0;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 108) {
                                    total = Double.parseDouble(items.get(i).value);
                                }
                                if (items.get(i).key == 110) {
                                    total += Double.parseDouble(items.get(i).value);
                                }
                                if (items.get(i).key == 112) {
                                    double val112 = Double.parseDouble(items.get(i).value) + val114;
                                    items.get(i).value = val112 + "";
                                    // The net row carries key NET_TOTAL_KEY and unit code -17, so
                                    // it is drawn with unit118. With no 112 row, no net row is
                                    // created.
                                    BleDetailItem netItem = new BleDetailItem(getString(R.string.jlj), (total - val112) + "", true,
                                            false, -17, 0, BleCommands.NET_TOTAL_KEY, 3);
                                    items.add(netItem);
                                    break;
                                }
                            }
                            break;
                        case 124:
                            // The 124 row is added first, then a difference row equal to row 122
                            // minus row 124 is appended after it. For example, 45.5 and 40.25 give
                            // 5.25.
                            items.add(item);
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 122) {
                                    double val122 = Double.parseDouble(items.get(i).value);
                                    double val124 = Double.parseDouble(item.value);
                                    // Unit code 10099 makes unitSuffix show "K". If there is no
                                    // 122 row, no difference row is added.
                                    BleDetailItem diffItem = new BleDetailItem(getString(R.string.wc), (val122 - val124) + "", true,
                                            false, 10099, 0, BleCommands.TEMP_DIFF_KEY,2);
                                    items.add(diffItem);
                                    break;
                                }
                            }
                            break;
                        default:
                            items.add(item);
                            break;
                    }
                    // Every what 1 redraws the list, including merges that add no row.
                    adapter.notifyDataSetChanged();
                    break;
                case 2:
                    // Only redraws, so rows already shown pick up unit texts that have just
                    // changed.
                    adapter.notifyDataSetChanged();
                    break;
                case 3:
                    // While paused or while the step pass runs the list is not rebuilt, so no poll
                    // request goes out until a later 3 arrives after event 9 or the pass.
                    if (paused || stepIndex != stepList.size()) {
                        return false;
                    }
                    // Each cycle starts from an empty list, so that sendNextPoll's first send,
                    // which reads pollList.get(pollIndex), picks entry 0.
                    pollList.clear();
                    pollIndex = 0;
                    // The variant is read again from app.selectedIndex on every tick, the same
                    // field that chose the step list on event 0.
                    if (app.selectedIndex == 0) {
                        queuePollCommandsA();
                    } else {
                        queuePollCommandsB();
                    }
                    break;
                case 4:
                    // Poll values only update existing rows and never add one. Each integer read
                    // comes before its fraction in the poll list, so the default branch first
                    // overwrites the integer row and then the fraction is added once. For example,
                    // 130 = 12 followed by 132 = 345 shows 12.345 on every cycle instead of
                    // accumulating.
                    BleValue ble = (BleValue) msg.obj;
                    switch (ble.key) {
                        case 132:
                            // Same fraction merge as in what 1: the value over 1000 is added to
                            // the freshly overwritten row 130.
                            double val132 = (Double.parseDouble(ble.value)) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 130) {
                                    double val130 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val130 + val132) + "";
                                    break;
                                }
                            }
                            break;
                        case 128:
                            double val128 = (Double.parseDouble(ble.value)) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 126) {
                                    double val126 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val126 + val128) + "";
                                    break;
                                }
                            }
                            break;
                        case 110:
                            // After folding the fraction into row 108, the net row is recomputed
                            // from the current 108 and 112 rows.
                            double val110 = (Double.parseDouble(ble.value)) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 108) {
                                    double val108 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val108 + val110) + "";
                                    break;
                                }
                            }
                            updateTotals(ble);
                            break;
                        case 114:
                            // Folds the fraction into row 112 and recomputes the net row, so the
                            // net reflects both halves of this cycle.
                            double val114 = (Double.parseDouble(ble.value)) / 1000;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 112) {
                                    double val112 = Double.parseDouble(items.get(i).value);
                                    items.get(i).value = (val112 + val114) + "";
                                    break;
                                }
                            }
                            updateTotals(ble);
                            break;
                        case 124:
                            // Scans the rows in order. It writes the new 124 value, computes the
                            // difference from row 122, then stores it in the difference row and
                            // stops. Row 122 must come before the difference row, otherwise diff
                            // stays 0.
                            double diff = 0;
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == 124) {
                                    items.get(i).value = ble.value;
                                    adapter.notifyDataSetChanged();
                                }
                                if (items.get(i).key == 122) {
                                    diff = Double.parseDouble(items.get(i).value) - Double.parseDouble(ble.value);
                                }
                                if (items.get(i).key == BleCommands.TEMP_DIFF_KEY) {
                                    items.get(i).value = diff + "";
                                    break;
                                }
                            }
                            break;
                        default:
                            // Overwrites the first row with the same key; a key with no row is
                            // ignored. Bit values from postFloatValue are keyed by their bit
                            // index, so they match rows whose key equals that index.
                            for (int i = 0; i < items.size(); i++) {
                                if (items.get(i).key == ble.key) {
                                    items.get(i).value = ble.value;
                                    break;
                                }
                            }
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
            return false;
        }
    });

    /**
     * Milliseconds between what 3 ticks (30 s). firstPollDelay is the wait before the first tick
     * after the first pass.
     */
    private int pollInterval = 30000;
    private int firstPollDelay = 500;

    /**
     * Turns a step reply for a float-addressed item into a row. Nothing is posted when the check
     * fails or showInList is false.
     */
    private void postItem(String hex, float beanKey, String name, boolean showInList, int dataType, boolean
            showUnit, boolean showSecondUnit, int unit, int secondUnit, String[] enums, int bitIndex) {
        BleDetailItem item = null;
        // After the spaces are removed, characters 2 to 4 (the second byte) must read 04, the same
        // value passed as the first argument to the read builders. Only then is the checksum
        // checked.
        if (hex.length() > 4 && hex.replace(" ", "").substring(2, 4).equals("04")) {
            if (BleDataUtils.verifyChecksum(hex)) {
                if (showInList) {
                    String val = BleDataUtils.parseByModel(hex, dataType);
                    // With dataType 4 the value is the single bit selected by bitIndex rather than
                    // the whole parsed number.
                    if (dataType == 4) val = BleDataUtils.getBitAt(hex, bitIndex);
                    // With no labels the raw value is shown. A value inside the label array picks
                    // that label, and one outside falls back to the first label; with two labels,
                    // 1 shows the second and 5 shows the first.
                    if (enums == null) {

                        item = new BleDetailItem(name, val, showUnit, showSecondUnit, unit, secondUnit, beanKey,
                                bitIndex);

                    } else if (Integer.parseInt(val) < enums.length) {
                        item = new BleDetailItem(name, enums[Integer.parseInt(val)], showUnit,
                                showSecondUnit, unit, secondUnit, beanKey, bitIndex);

                    } else {
                        item = new BleDetailItem(name, enums[0], showUnit, showSecondUnit, unit, secondUnit,
                                beanKey, bitIndex);

                    }
                }
            }
        }
        // The row is added by the handler as what 1, not here, so the list is changed only on the
        // handler's thread.
        if (item != null) {
            Message msg = handler.obtainMessage();
            msg.what = 1;
            msg.obj = item;
            handler.sendMessage(msg);
        }
    }

    /**
     * Turns a step reply into a row, or, for the unit-only commands 116, 117, 118, 134 and 135,
     * stores the unit text instead. Parameters are filled as in postItem, except that the last
     * one carries the step's decimals. Replies shorter than 4 characters are dropped.
     */
    private void parseLookCommand(String hex, int beanKey, String name, boolean showInList, int dataType,
                                  boolean showUnit, boolean showSecondUnit, int unit, int secondUnit, String[] enums, int decimals) {
        // Shorter replies cannot hold the two characters read by substring(2, 4) below.
        if(hex.length()<4){
            return;
        }
        if (hex.replace(" ", "").substring(2, 4).equals("04")) {
            BleDetailItem item = null;
            if (BleDataUtils.verifyChecksum(hex)) {
                if (showInList) {
                    Log.d("blueGet", "Look:" + hex + "  cmd:" + name);
                    String val = BleDataUtils.parseByModel(hex, dataType);
                    Log.d("blueGet", "Look:" + val + "  cmd:" + name);
                    if (enums == null) {
                        item = new BleDetailItem(name, val, showUnit, showSecondUnit, unit, secondUnit, beanKey,
                                decimals);
                    } else if (Integer.parseInt(val) < enums.length) {
                        //数字高对应的字符串
                        item = new BleDetailItem(name, enums[Integer.parseInt(val)], showUnit,
                                showSecondUnit, unit, secondUnit, beanKey, 0);
                    } else {
                        //对应不起来显示0
                        item = new BleDetailItem(name, enums[0], showUnit, showSecondUnit, unit, secondUnit, beanKey, 0);
                    }
                } else {
                    // Unit-only replies update a unit text instead of producing a row. Only 116
                    // and 117 trigger a redraw here; 118, 134 and 135 take effect at the next
                    // redraw.
                    if (beanKey == 116) {
                        unit116 = BleDataUtils.getMeasureUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                        handler.sendEmptyMessage(2);
                    } else if (beanKey == 117) {
                        unit117 = BleDataUtils.getTimeUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                        handler.sendEmptyMessage(2);
                    } else if (beanKey == 118) {
                        unit118 = BleDataUtils.getMeasureUnitAlt(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (beanKey == 134) {
                        unit134 = BleDataUtils.getPowerUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (beanKey == 135) {
                        unit135 = BleDataUtils.getEnergyUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    }
                }
            }
            // A shown step whose checksum fails still gets a row with value "0", so that polling
            // has a row to update. A reply whose second byte is not 04 gets no row at all.
            if (item == null && showInList) {
                item = new BleDetailItem(name, "0", showUnit, showSecondUnit, unit, secondUnit, beanKey);
            }
            if (item != null) {
                Message msg = handler.obtainMessage();
                msg.what = 1;
                msg.obj = item;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * 部分特殊的数值继续刷新
     */
    private void postValue(String hex, int cmd, boolean showInList, int dataType, String[] enums,int decimals) {
        // Poll counterpart of parseLookCommand. A value outside the label array posts nothing,
        // leaving the row's old value, whereas the step pass falls back to the first label.
        if (hex.length() > 4 && hex.replace(" ", "").substring(2, 4).equals("04")) {
            if (BleDataUtils.verifyChecksum(hex)) {
                if (showInList) {
                    String val = BleDataUtils.parseByModel(hex, dataType);
                    Log.d("blueGet", "Look:" + val +" cmd"+cmd);
                    BleValue ble = null;
                    if (enums == null) {
                        ble = new BleValue(cmd, val,decimals);
                    } else if (Integer.parseInt(val) < enums.length) {
                        //数字高对应的字符串
                        ble = new BleValue(cmd, enums[Integer.parseInt(val)], 0);
                    }
                    if (ble != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = ble;
                        handler.sendMessage(msg);
                    }
                } else {
                    // Unlike the step pass, every unit-only poll reply triggers a redraw, so rows
                    // pick up changed unit texts within the cycle.
                    if (cmd == 116) {
                        unit116 = BleDataUtils.getMeasureUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (cmd == 117) {
                        unit117 = BleDataUtils.getTimeUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (cmd == 118) {
                        unit118 = BleDataUtils.getMeasureUnitAlt(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (cmd == 134) {
                        unit134 = BleDataUtils.getPowerUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    } else if (cmd == 135) {
                        unit135 = BleDataUtils.getEnergyUnit(Short.parseShort(BleDataUtils.parseByModel(hex, dataType)));
                    }
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    /**
     * Polling counterpart of postItem. With dataType 4, the value comes from BleDataUtils.getBitAt
     * using the bit index. Unit-only and failed replies are ignored.
     */
    private void postFloatValue(String hex, int cmd, boolean showInList, int dataType, String[] enums,int bitIndex) {
        Log.d("blueGetFloat", "Look:" + hex);
        if (hex.length() > 4 && hex.replace(" ", "").substring(2, 4).equals("04")) {
            if (BleDataUtils.verifyChecksum(hex)) {
                if (showInList) {
                    String val = BleDataUtils.parseByModel(hex, dataType);
                    if (dataType == 4) val = BleDataUtils.getBitAt(hex, bitIndex);
                    BleValue ble = null;
                    if (enums == null) {

                        // The value is keyed by the bit index rather than by cmd, which is what
                        // the handler's default branch matches against row keys.
                        ble = new BleValue(bitIndex, val);
                    } else if (Integer.parseInt(val) < enums.length) {
                        //数字高对应的字符串
                        ble = new BleValue(bitIndex, enums[Integer.parseInt(val)]);
                    }
                    if (ble != null) {
                        Message msg = handler.obtainMessage();
                        msg.what = 4;
                        msg.obj = ble;
                        handler.sendMessage(msg);
                    }
                }

            }
        }
    }

    /**
     * Variant A puts the unit-only reads first, so unit texts refresh before value rows update.
     * sendNextPoll then appends the common tail, giving 16 entries in all, and sends the first
     * read.
     */
    private void queuePollCommandsA() {
        addPollItem(116, false, 3, null,0);
        addPollItem(117, false, 3, null,0);
        addPollItem(118, false, 3, null,0);
        addPollItem(106, true, 1, null,0);
        addPollItem(100, true, 1, null,3);
        addPollItem(102, true, 1, null,3);
        addPollItem(35, true, 2, null,3);
        addPollItem(104, true, 1, null,3);
        sendNextPoll(false);
    }

    /**
     * 将更新的数据加入队列，然后拿出查询数据
     */
    private void addPollItem(int cmd, boolean hasValue, int dataType, String[] options,int decimals) {
        // Poll entries carry no label or unit settings, because they only update rows created by
        // the step pass.
        BlePollItem bean = new BlePollItem(cmd, null, hasValue, dataType, false, false, 0, 0, options, false, 0,decimals);
        pollList.add(bean);
        BleCommands.buildRead((byte) 4, cmd);
    }

    private void addPollItemFloat(int cmd, boolean hasValue, int dataType, String[] options,int bitIndex) {
        // The float address is the integer command itself, e.g. 119 becomes 119.0.
        float floatCmd = cmd;
        BlePollItem bean = new BlePollItem(cmd, null, hasValue, dataType, false, false, 0, 0, options, true, floatCmd,0,bitIndex);
        pollList.add(bean);
        BleCommands.buildFloatRead((byte) 4, floatCmd);
    }

    /**
     * Variant B keeps each integer read (126, 130) directly before its fraction (128, 132), which
     * the what 4 merge depends on. With the common tail this cycle has 24 entries.
     */
    private void queuePollCommandsB() {
        addPollItem(134, false, 3, null,0);
        addPollItem(135, false, 3, null,0);
        addPollItem(116, false, 3, null,0);
        addPollItem(117, false, 3, null,0);
        addPollItem(118, false, 3, null,0);
        addPollItem(120, true, 1, null,3);
        addPollItem(122, true, 1, null,2);//进纬
        addPollItem(124, true, 1, null,2);//出纬
        addPollItem(100, true, 1, null,3);
        addPollItem(119, true, 3, new String[]{getString(R.string.wbj), getString(R.string.ybj)},0);//报警
        addPollItem(126, true, 2, null,0);
        addPollItem(128, true, 2, null,0);
        addPollItem(130, true, 2, null,0);
        addPollItem(132, true, 2, null,0);
        sendNextPoll(true);
    }

    /**
     * Called once the fraction of 110 or 114 has been added to row 108 or 112: rewrites the net
     * row as row 108 (plus any 110 row) minus row 112. For example, 108 = 50.25 and 112 = 20.5
     * give net 29.75.
     */
    private void updateTotals(BleValue ble) {
        // The scan relies on rows 108, 110 and 112 coming before the net row, which is appended
        // last in the step pass. If there is no net row, nothing changes.
        double val108 = 0;
        double val110 = 0;
        double val112 = 0;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).key == 108) {
                val108 = Double.parseDouble(items.get(i).value);
            }
            if (items.get(i).key == 110) {
                val110 = Double.parseDouble(items.get(i).value);
                val108 += val110;
            }
            if (items.get(i).key == 112) {
                val112 = Double.parseDouble(items.get(i).value);
            }
            if (items.get(i).key == BleCommands.NET_TOTAL_KEY) {
                items.get(i).value = (val108 - val112) + "";
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Appends the tail shared by both variants: alarm bits 0 to 3 (plus 4 and 5 for B), then 108
     * to 114, again with each integer before its fraction. It then sends the entry at pollIndex,
     * which what 3 has just reset to 0.
     */
    private void sendNextPoll(boolean isB) {
        addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},0);
        addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},1);
        addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},2);
        addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},3);
        if(isB){
            addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},4);
            addPollItemFloat(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)},5);
        }
        addPollItem(108, true, 2, null,3);
        addPollItem(110, true, 2, null,3);
        addPollItem(112, true, 2, null,3);
        addPollItem(114, true, 2, null,3);
        // Poll reads pass true as the third argument of sendCommand, where step reads pass false.
        if (pollList.get(pollIndex).isFloat) {
            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 4, pollList.get(pollIndex).command), String.valueOf(pollList.get(pollIndex).command), true,1);
        } else {
            BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 4, pollList.get(pollIndex).command), String.valueOf(pollList.get(pollIndex).command), true,1);
        }
    }

    /**
     * A step entry carries everything needed to build its row when the reply arrives: label,
     * whether it is shown, parse type, unit codes, labels and decimals.
     */
    private void addStepItem(int cmd, String name, boolean hasValue, int dataType, boolean showUnit, boolean showSecondUnit, int unit, int secondUnit, String[] options, int decimals) {
        BlePollItem bean = new BlePollItem(cmd, name, hasValue, dataType, showUnit, showSecondUnit, unit, secondUnit, options, false, 0, decimals);
        stepList.add(bean);
    }

    /**
     * The same cmd also serves as the float address, and bitIndex selects which bit of the reply
     * becomes the value.
     */
    private void addStepItemFloat(int cmd, String name, boolean hasValue, int dataType, boolean showUnit, boolean showSecondUnit, int unit, int secondUnit, String[] options, int bitIndex) {
        BlePollItem bean = new BlePollItem(cmd, name, hasValue, dataType, showUnit, showSecondUnit, unit, secondUnit, options, true, cmd, 0, bitIndex);
        stepList.add(bean);
    }

    /**
     * Common tail of the step list; afterwards it sends the first step's request. Only this first
     * request uses buildCommand, flagged when dataType is 3.
     */
    private void buildStepItems(boolean isB) {
        // Both variants read alarm bits 0 to 3, and only B adds bits 4 and 5 and the 126 to 132
        // reads. 108 to 114 come last, so the net row is appended at the very end of the pass.
        addStepItemFloat(119, getString(R.string.txt_bjztx), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},0);
        addStepItemFloat(119, getString(R.string.txt_bjztk), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},1);
        addStepItemFloat(119, getString(R.string.txt_bjzts), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},2);
        addStepItemFloat(119, getString(R.string.txt_bjzta), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},3);
        if (isB) {
            addStepItemFloat(119, getString(R.string.txt_jwdxbj), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},4);
            addStepItemFloat(119, getString(R.string.txt_cwdxbj), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},5);
            addStepItem(126, getString(R.string.txt_rllj), true, 2, true, false, -10, 0, null,3);
            addStepItem(128, getString(R.string.txt_rlljxs), true, 2, true, false, -10, 0, null,3);
            addStepItem(130, getString(R.string.txt_lllj), true, 2, true, false, -10, 0, null,3);
            addStepItem(132, getString(R.string.txt_llljxs), true, 2, true, false, -10, 0, null,3);
        }
        addStepItem(108, getString(R.string.txt_zxlj), true, 2, true, false, -17, 0, null,3);
        addStepItem(110, getString(R.string.txt_zxllxs), true, 2, true, false, -17, 0, null,3);
        addStepItem(112, getString(R.string.txt_fxlj), true, 2, true, false, -17, 0, null,3);
        addStepItem(114, getString(R.string.txt_fxllxs), true, 2, true, false, -17, 0, null,3);

        // On a new fragment stepIndex is 0, so this sends the first entry; every later step is
        // sent from event 2. Variant A has 15 steps in all and B has 24.
        BlePollItem bean = stepList.get(stepIndex);
        Log.d("step:", "step  + kkkk" + bean.command + "   " + bean.floatCommand);
        if (bean.isFloat) {
            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 4, bean.floatCommand), String.valueOf(bean.floatCommand), false,1);
        } else {
            BleClient.getInstance().sendCommand(BleCommands.buildCommand((byte) 4, bean.command, bean.dataType == 3, 0), String.valueOf(bean.command), false,1);
        }
    }

    private void buildStepsA() {
        // The unit-only reads come first, so unit texts are set before the value rows that display
        // them appear.
        addStepItem(116, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(117, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(118, "", false, 3, false, false, 0, 0, null,0);

        // Unit codes -1 and -4 map to unit116 and unit117, so this row reads as value, unit116,
        // "/", unit117.
        addStepItem(100, getString(R.string.txtssll), true, 1, true, true, -1, -4, null,3);
        addStepItem(102, getString(R.string.txtssls), true, 1, true, true, -16, -15, null,3);
        addStepItem(104, getString(R.string.txt_llbfb), true, 1, true, false, -2, 0, null,3);
        // Decimals 0 skip number formatting, and onInject shows key 106 truncated to an integer.
        addStepItem(106, getString(R.string.txt_ddl), true, 1, false, false, -2, 0, null,0);
        buildStepItems(false);
    }

    private void buildStepsB() {
        addStepItem(134, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(135, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(116, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(117, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(118, "", false, 3, false, false, 0, 0, null,0);
        addStepItem(120, getString(R.string.txtssrl), true, 1, true, false, -9, 0, null,3);
        // 122 and 124 are shown in ℃ (code -13) with 2 decimals, and their difference row in K.
        addStepItem(122, getString(R.string.txt_jw), true, 1, true, false, -13, 0, null,2);//进纬
        addStepItem(124, getString(R.string.txt_cw), true, 1, true, false, -13, 0, null,2);//出纬
        addStepItem(100, getString(R.string.txtssll), true, 1, true, true, -1, -4, null,3);
        // In B, 119 is also read as a whole value and shown through the two labels.
        addStepItem(119, getString(R.string.txt_bjzt), true, 3, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},0);//报警

        buildStepItems(true);
    }

    /**
     * Maps a row's unit code to its suffix. -1, -4, -17, -10 and -9 return the unit texts learned
     * from replies, the others are fixed texts, and unknown codes give an empty suffix.
     */
    private String unitSuffix(int u) {
        switch (u) {
            case -1:
                return unit116;
            case 10099:
                return "K";
            case -4:
                return unit117;
            case -17:
                return unit118;
            case -2:
                return "%";
            case -16:
                return "m";
            case -15:
                return "s";
            case -13:
                return "℃";
            case -10:
                return unit135;
            case -9:
                return unit134;
            default:
                return "";
        }
    }

    public static BleLookFragment newInstance(Bundle args) {
        BleLookFragment fragment = new BleLookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onEvent(BusEvent events) {
        // Bus codes handled here: 0 starts the step pass, 2 is a step reply, 3 is a poll reply, 7
        // pauses, 9 resumes and 12 restarts; any other code is ignored.
        switch (events.getCode()) {
            case 0:
                Log.d("step:", "step  + weqwewq");
                socket = app.bluetoothSocket;
                if (app.selectedIndex == 0) {
                    buildStepsA();
                } else {
                    buildStepsB();
                }
                break;
            case 7:
                // Pausing stops new cycles through what 3, and event 3 drops replies while paused.
                paused = true;
                // The cycle under way is dropped with its replies.
                pollList.clear();
                // When the pass is already complete, event 8 is posted at once; otherwise it is
                // posted at the end of the pass, unless a restart has set finished.
                if (stepIndex == stepList.size()) {
                    //通知页面 可以更新界面
                    EventBus.getDefault().post(new BusEvent<>(8));
                }

                break;
            case 9:
                // Resuming does not send anything; the next what 3 tick rebuilds the list and
                // sends its first read.
                paused = false;
                pollIndex = 0;
                break;
            case 2:
                //发送的数据成功，更新之前的数据
                if (stepList.size() > 0) {
                    BleMessage bleMessage = (BleMessage) events.getData();
                    Log.d("FAFSAFAFSAFAFAFA:", "jjjjj   " + bleMessage.getCommand());
                    Log.d("step:", bleMessage.getData());
                    // Once the pass is complete, further step replies are not parsed; they only
                    // post event 16, plus event 8 while paused before any restart.
                    if (stepIndex == stepList.size()) {
                        //初始化完毕 终于可以监视了，监视暂停不监视
                        if (paused && !finished) {
                            EventBus.getDefault().post(new BusEvent<>(8));
                        }
                        EventBus.getDefault().post(new BusEvent<>(16));
                        return;
                    }
                    // The reply is taken to answer stepList[stepIndex] by position; the command
                    // carried in the message is only logged.
                    BlePollItem bean = stepList.get(stepIndex);
                    Log.d("Index:", "Index:" + stepIndex + " cmd:" + bleMessage.getCommand() + " beanCmd:" + bean.command);
                    if (bean.isFloat) {
                        postItem(bleMessage.getData(), bean.floatCommand, bean.label, bean.showInList, bean.dataType, bean.showUnit, bean.showSecondUnit, bean.unit, bean.secondUnit, bean.states,bean.bitIndex);
                    } else {
                        Log.d("step:", "2");
                        parseLookCommand(bleMessage.getData(), bean.command, bean.label, bean.showInList, bean.dataType, bean.showUnit, bean.showSecondUnit, bean.unit, bean.secondUnit, bean.states,bean.decimals);
                    }
                    Log.d("step:", "3");
                    // stepIndex is advanced first, so it equals stepList.size() once the last
                    // reply is handled. Later steps use buildRead, while the first uses
                    // buildCommand.
                    if (++stepIndex <= stepList.size() - 1) {
                        if (stepList.get(stepIndex).isFloat) {
                            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 4, stepList.get(stepIndex).command), String.valueOf(stepList.get(stepIndex).command), false,1);
                        } else {
                            BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 4, stepList.get(stepIndex).command), String.valueOf(stepList.get(stepIndex).command), false,1);
                        }
                        Log.d("step:", "4");
                    } else {
                        // The first completed pass starts the poll timer: what 3 after
                        // firstPollDelay, then every pollInterval.
                        if (timer == null) {
                            timer = new Timer();
                            timer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    handler.sendEmptyMessage(3);
                                }
                            }, firstPollDelay, pollInterval);
                        }
                        // Event 8 is posted here when a pause arrived during the pass, and is
                        // skipped after a restart.
                        if (paused && !finished) {
                            EventBus.getDefault().post(new BusEvent<>(8));
                        }
                        // Event 16 is posted at the end of every pass, including passes started by
                        // event 12.
                        EventBus.getDefault().post(new BusEvent<>(16));
                    }
                }
                break;
            case 12:
                // A restart is only allowed once the step pass is complete and no poll cycle is
                // under way (their replies would mix); until then a loading toast is shown.
                if (stepIndex == stepList.size() && pollList.isEmpty()) {
                    //初始化完毕 终于可以监视了，同步整下界面
                    finished = true;
                    // The rows are cleared so the pass can rebuild them. stepList is kept, so the
                    // same reads run again from index 0, and event 14 is posted before the first
                    // of them.
                    items.clear();
                    adapter.notifyDataSetChanged();
                    EventBus.getDefault().post(new BusEvent<>(14));
                    stepIndex = 0;
                    BlePollItem bean = stepList.get(0);
                    Log.d("step:", "step  + kkkk" + bean.command + "   " + bean.floatCommand);
                    if (bean.isFloat) {
                        BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 4, bean.floatCommand), String.valueOf(bean.floatCommand), false,1);
                    } else {
                        BleClient.getInstance().sendCommand(BleCommands.buildCommand((byte) 4, bean.command, bean.dataType == 3, 0), String.valueOf(bean.command), false,1);
                    }

                } else {
                    // While the step pass or a poll cycle is running, the restart is refused and
                    // only a loading toast is shown.
                    ToastUtil.show(getContext(), getString(R.string.is_loading));
                }
                break;
            case 3:
                // A poll reply that arrives while paused is dropped without advancing pollIndex.
                if (paused) {
                    return;
                }
                BleMessage pollMessage = (BleMessage) events.getData();
                // As in the step pass, the reply is matched to the current entry by position.
                BlePollItem pollBean = pollList.get(pollIndex);
                Log.d("FAFSAFAFSAFAFAFA:", "jjjjj   " + pollMessage.getCommand() + "   BEAN:" + pollBean.command);
                if (pollBean.isFloat) {
                    postFloatValue(pollMessage.getData(), pollBean.command, pollBean.showInList, pollBean.dataType, pollBean.states, pollBean.bitIndex);
                } else {
                    postValue(pollMessage.getData(), pollBean.command, pollBean.showInList, pollBean.dataType, pollBean.states, pollBean.decimals);
                }
                // Requests the next entry. Otherwise pollIndex returns to 0 and the list is
                // emptied, and nothing more is sent until what 3 rebuilds it.
                if (++pollIndex < pollList.size()) {
                    if (pollList.get(pollIndex).isFloat) {
                        BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 4, pollList.get(pollIndex).command), String.valueOf(pollList.get(pollIndex).command), true,1);
                    } else {
                        BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 4, pollList.get(pollIndex).command), String.valueOf(pollList.get(pollIndex).command), true,1);
                    }
                } else {
                    pollIndex = 0;
                    pollList.clear();
                }
                break;
        }

    }

    @Override
    public void initView(View view) {
        // onEvent and the handler read app, so this must run before any bus event is handled.
        app = (CApplication) getActivity().getApplication();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = SlimAdapter.create().register(R.layout.item_details, new SlimInjector<BleDetailItem>() {
            @Override
            public void onInject(BleDetailItem data, IViewInjector injector) {
                String unit = "";
                String secondUnit = "";
                if (data.showUnit) {
                    // The row text is the value, then the unit suffix, then "/" and the second
                    // suffix when showSecondUnit is set, e.g. "12.500" + unit116 + "/" + unit117.
                    unit = unitSuffix(data.unit);
                }
                if (data.showSecondUnit) {
                    secondUnit = "/" + unitSuffix(data.secondUnit);
                }
                String value = data.value;
                if (data.decimals != 0) {
                    // A non-zero decimals value formats the number to that many places and removes
                    // any commas from the result.
                    value = NumberFormatter.format(Double.parseDouble(data.value), data.decimals).replace(",", "");
                }
                if (data.key == 106) {
                    // Key 106 overrides the formatting with the integer part of the raw value,
                    // e.g. 87.9 is shown as 87.
                    value = ((int) (Double.parseDouble(data.value))) + "";
                }

                injector.text(R.id.tv_title, data.title).text(R.id.tv_content, value + unit + secondUnit);
            }
        }).attachTo(mRecyclerView).updateData(items);
    }

    @Override
    public void onDetach() {
        // Cancelling stops further what 3 ticks; clearing the field lets a later completed pass
        // schedule a new timer.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        try {
            // The socket is closed first, and then its streams.
            if (socket != null) {
                socket.close();
                socket.getInputStream().close();
                socket.getOutputStream().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_look;
    }
}
