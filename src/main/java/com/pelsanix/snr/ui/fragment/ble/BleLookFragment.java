/*
 * Shows a device's live readings as a list of rows. When the connection event arrives, a one-time
 * read list is sent one command at a time, and each response reaching onEvent advances readIndex
 * and sends the next entry. Parsed rows reach the list through the Handler. Once the read list is
 * used up, a Timer posts message 3 every pollInterval milliseconds, and each tick rebuilds
 * pollCommands and walks it the same way, updating existing rows by key. app.selectedIndex picks
 * the short set (0) or the extended set (any other value), and responses not shown in the list
 * only set the unit strings that the adapter appends to values.
 */
package com.pelsanix.snr.ui.fragment.ble;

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

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import bean.BleDetailItem;
import model.BleMessage;
import bean.BlePollItem;
import bean.BleValue;

/**
 * Responses are paired with commands by position (readIndex or pollIndex), not by the command
 * echoed in the message. The chain therefore assumes exactly one response per sent command,
 * arriving in send order.
 */
public class BleLookFragment extends AppBaseFragment {


    /**
     * Rows backing the adapter. They are added to and changed only inside handleMessage and in
     * updateSumItems, which is called from it.
     */
    private List<BleDetailItem> items;

    private SlimAdapter adapter;
    /**
     * Unit strings read from the registers 116, 117, 118, 134 and 135, which are never shown as
     * rows. Each stays "" until its response arrives, so getUnitText shows no unit for those codes
     * until then.
     */
    private String unit116, unit117, unit118, unit134, unit135;
    /**
     * Set by event 7 and cleared by event 9. While it is true, ticks start no round and poll
     * responses are dropped.
     */
    private boolean paused = false;
    /**
     * Index of the entry in readCommands or pollCommands whose response is expected next.
     */
    private int readIndex, pollIndex;
    /**
     * readCommands is filled once, on the connection event. pollCommands is cleared and refilled
     * on every tick, because queuePollAndSend only appends.
     */
    private List<BlePollItem> readCommands, pollCommands;

    /**
     * Set in initView. Supplies selectedIndex, which picks the short or extended command sets, and
     * the socket copied on event 0.
     */
    private CApplication app;


    /**
     * Android recreates fragments through this public no-argument constructor, so arguments are
     * passed through newInstance and setArguments.
     */
    public BleLookFragment() {
        items = new ArrayList<>();
        unit116 = "";
        unit117 = "";
        unit118 = "";
        unit134 = "";
        unit135 = "";
        paused = false;
        readCommands = new ArrayList<>();
        pollCommands = new ArrayList<>();
        readIndex = 0;
        pollIndex = 0;
        socket=null;
    }

    /**
     * Message codes: 1 adds a parsed row, 2 redraws after a unit change, 3 is a timer tick, and 4
     * updates an existing row from a poll. Routing through this handler lets the Timer thread and
     * the parse methods hand work over without touching items directly. Returning false lets
     * Handler.handleMessage run after the callback.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                // a newly read item for the list
                case 1:
                    BleDetailItem item = (BleDetailItem) message.obj;
                    // Registers 132, 128 and 110 hold fractions, and they are never added as rows.
                    // Each value is divided by 1000 and added to its total row (130, 126 or 108).
                    // With row 130 = 12 and a reading of 345, row 130 becomes 12.345. The read
                    // lists put each total before its fraction, so the target row normally exists,
                    // and if it does not, the fraction is dropped.
                    if (item.key == 132) {
                        float val132 = Float.parseFloat(item.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 130) {
                                float val130 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val130+val132);
                                break;
                            }
                        }
                    } else if (item.key == 128) {
                        float val128 = Float.parseFloat(item.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 126) {
                                float val126 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val126+val128);
                                break;
                            }
                        }
                    }else if (item.key == 110) {
                        float val110 = Float.parseFloat(item.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 108) {
                                float val108 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val108+val110);
                                break;
                            }
                        }

                    } else if (item.key == 114) {
                        // This branch adds no row of its own. The value divided by 1000 is added
                        // to row 112, then a new row with NET_TOTAL_KEY is appended holding (row
                        // 108 + any row 110) minus the new row 112. The loop stops at row 112, so
                        // rows 108 and 110 count only if they come before it. With row 108 = 100,
                        // row 112 = 40 and a reading of 500, row 112 becomes 40.5 and the new row
                        // shows 59.5. If no row 112 exists, nothing is appended.
                        float val114 = Float.parseFloat(item.value) / 1000;
                        float total = 0;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 108) {
                                total = Float.parseFloat(items.get(i).value);
                            }
                            if (items.get(i).key == 110) {
                                total=total+Float.parseFloat(items.get(i).value);
                            }
                            if (items.get(i).key == 112) {
                                float val112 = Float.parseFloat(items.get(i).value)+val114;
                                items.get(i).value=String.valueOf(val112);
                                BleDetailItem netItem = new BleDetailItem(getString(R.string.jlj), String.valueOf(total-val112), true, false, -17, 0, BleCommands.NET_TOTAL_KEY, 3);
                                items.add(netItem);
                                break;
                            }
                        }
                    } else if (item.key == 124) {
                        // Row 124 is appended first. If row 122 is already listed, a row with
                        // TEMP_DIFF_KEY is also appended, holding row 122 minus row 124 and shown
                        // with unit 10099 ("K"). With 60.5 and 45.25 that row shows 15.25.
                        items.add(item);
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 122) {
                                float val122 = Float.parseFloat(items.get(i).value);
                                float val124 = Float.parseFloat(item.value);
                                BleDetailItem diffItem = new BleDetailItem(getString(R.string.wc), String.valueOf(val122 - val124), true, false, 10099, 0, BleCommands.TEMP_DIFF_KEY, 2);
                                items.add(diffItem);
                                break;
                            }
                        }
                    } else
                        items.add(item);

                    // One redraw covers every branch above, including those that only changed an
                    // existing row.
                    adapter.notifyDataSetChanged();
                    break;
                // units changed, redraw the list
                case 2:
                    adapter.notifyDataSetChanged();
                    break;
                // timer tick: start a new polling round
                case 3:
                    // A tick while paused starts nothing, and the previous pollCommands list is
                    // left as it was.
                    if (!paused) {
                        // The list and index are reset before refilling, because queuePollAndSend
                        // appends entries and then sends the entry at pollIndex.
                        pollCommands.clear();
                        pollIndex = 0;
                        if (app.selectedIndex == 0) {
                            queuePollCommands();
                        } else {
                            queueExtendedPollCommands();
                        }
                    }
                    break;
                // a polled value for an existing item
                case 4:
                    // A polled value changes rows that the read list already created, and it never
                    // appends a new one.
                    BleValue value = (BleValue) message.obj;
                    // Each poll round sends the total register before its fraction, so the default
                    // branch first sets row 130 to the fresh total, and then this branch adds the
                    // new fraction. With a polled total of 12 and fraction 345, the row ends at
                    // 12.345. The same order holds for 126/128, 108/110 and 112/114.
                    if (value.key == 132) {
                        float val132 = Float.parseFloat(value.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 130) {
                                float val130 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val130+val132);
                                break;
                            }
                        }
                    } else if (value.key == 128) {
                        float val128 = Float.parseFloat(value.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 126) {
                                float val126 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val126+val128);
                                break;
                            }
                        }
                    }else if (value.key == 110) {
                        float val110 = Float.parseFloat(value.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 108) {
                                float val108 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val108+val110);
                                break;
                            }
                        }
                        // After the value is merged into row 108, the net total is recomputed.
                        updateSumItems();

                    } else if (value.key == 114) {
                        float val114 = Float.parseFloat(value.value) / 1000;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 112) {
                                float val112 = Float.parseFloat(items.get(i).value);
                                items.get(i).value=String.valueOf(val112+val114);
                                break;
                            }
                        }
                        updateSumItems();
                    } else if (value.key == 124) {
                        // Row 124 takes the new value, and the TEMP_DIFF_KEY row is recomputed from
                        // row 122. This needs row 122 before the TEMP_DIFF_KEY row, which holds
                        // because that row is appended after it. If row 122 is missing, the
                        // difference row shows 0.0.
                        float diff = 0;
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == 124) {
                                items.get(i).value = value.value;
                                adapter.notifyDataSetChanged();
                            }

                            if (items.get(i).key == 122) {
                                diff = Float.parseFloat(items.get(i).value) - Float.parseFloat(value.value);
                            }

                            if (items.get(i).key == BleCommands.TEMP_DIFF_KEY) {
                                items.get(i).value = String.valueOf(diff);
                                break;
                            }

                        }
                    } else {
                        // Any other key overwrites the value of the first row with the same key. A
                        // value with no matching row is dropped.
                        for (int i = 0; i < items.size(); i++) {
                            if (items.get(i).key == value.key) {
                                items.get(i).value = value.value;
                                break;
                            }
                        }
                    }



                    adapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
            // false lets the Handler's own handleMessage run as well.
            return false;
        }
    });

    /**
     * Builds the poll round for selectedIndex 0. The three unit registers go first, then the
     * short-mode value registers, and queuePollAndSend appends the shared entries and sends the
     * first one.
     */
    private void queuePollCommands() {
        addCommand(116, false, 3, null, 0);
        addCommand(117, false, 3, null, 0);
        addCommand(118, false, 3, null, 0);
        addCommand(106, true, 1, null, 0);
        addCommand(100, true, 1, null, 3);
        addCommand(102, true, 1, null, 3);
        addCommand(35, true, 2, null, 3);
        addCommand(104, true, 1, null, 3);

        queuePollAndSend(false);
    }

    /**
     * Builds the poll round for the extended mode. The unit registers come first, then the
     * extended value registers, with 119 as a whole register mapped to two states, and the
     * total/fraction pairs 126/128 and 130/132 in that order.
     */
    private void queueExtendedPollCommands() {
        addCommand(134, false, 3, null, 0);
        addCommand(135, false, 3, null, 0);
        addCommand(116, false, 3, null, 0);
        addCommand(117, false, 3, null, 0);
        addCommand(118, false, 3, null, 0);
        addCommand(120, true, 1, null, 3);
        addCommand(122, true, 1, null, 2);
        addCommand(124, true, 1, null, 2);
        addCommand(100, true, 1, null, 3);
        addCommand(119, true, 3, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 0);
        addCommand(126, true, 2, null, 0);
        addCommand(128, true, 2, null, 0);
        addCommand(130, true, 2, null, 0);
        addCommand(132, true, 2, null, 0);

        queuePollAndSend(true);
    }

    /**
     * Appends one whole-register poll entry, with isFloat false and the decimals used for display.
     * No frame is sent from here: the frame for an entry is built again when its turn comes, in
     * queuePollAndSend or onEvent.
     */
    private void addCommand(int modbus, boolean showInList, int format, String[] states, int decimals) {
        BlePollItem item = new BlePollItem(modbus, null, showInList, format, false, false, 0, 0, states, false, 0.0F,decimals);
        pollCommands.add(item);
        BleCommands.buildRead((byte) 0x04, modbus);
    }

    /**
     * Appends a poll entry with isFloat set, where bitIndex picks which bit of the register's
     * response becomes the value. Several entries for register 119 differ only in bitIndex.
     */
    private void addPollFloatCommand(int modbus, boolean showInList, int format, String[] states,int bitIndex) {
        BlePollItem item = new BlePollItem(modbus, null, showInList, format, false, false, 0, 0, states, true, modbus, 0, bitIndex);
        pollCommands.add(item);
        BleCommands.buildFloatRead((byte) 0x04, modbus);
    }

    /**
     * Sets the NET_TOTAL_KEY row to (row 108 + row 110) minus row 112, each fraction having been
     * added to its own total already. The loop stops at the NET_TOTAL_KEY row, so the other rows
     * count only if they come before it in the list. With row 108 = 100 and row 112 = 40.5 the
     * total becomes 59.5.
     */
    private void updateSumItems() {
        float val108 = 0;
        float val112 = 0;
        // Register 108 resets the running sum and register 110 adds to it. Row 110 counts only
        // when it comes after row 108, which holds in the read order 108, 110, 112, 114.
        for (int i = 0; items.size() > i; i++) {
            if (items.get(i).key == 108) {
                val108 = Float.parseFloat(items.get(i).value);
            }
            if (items.get(i).key == 110) {
                val108 += Float.parseFloat(items.get(i).value);
            }
            if (items.get(i).key == 112) {
                val112 = Float.parseFloat(items.get(i).value);
            }
            if (items.get(i).key == BleCommands.NET_TOTAL_KEY) {
                items.get(i).value = String.valueOf(val108 - val112);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Appends the entries shared by both modes: four bit reads of register 119 (six when
     * extended), then 108, 110, 112 and 114. It then sends the entry at pollIndex, which is 0
     * after a tick reset, and onEvent case 3 sends each later entry as the previous response
     * arrives.
     */
    private void queuePollAndSend(boolean extended) {
        addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 0);
        addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 1);
        addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 2);
        addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 3);
        if (extended) {
            addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 4);
            addPollFloatCommand(119, true, 4, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 5);
        }
        addCommand(108, true, 2, null, 3);
        addCommand(110, true, 2, null, 3);
        addCommand(112, true, 2, null, 3);
        addCommand(114, true, 2, null, 3);
        // Poll sends pass true as the third argument of sendCommand, and read-list sends pass
        // false.
        if (pollCommands.get(pollIndex).isFloat) {
            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 0x04, pollCommands.get(pollIndex).command), String.valueOf(pollCommands.get(pollIndex).command), true, 1);
        } else {
            BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 0x04, pollCommands.get(pollIndex).command), String.valueOf(pollCommands.get(pollIndex).command), true, 1);
        }



    }

    /**
     * Stores one read-list entry, with its label, unit flags, unit codes and decimals. Nothing is
     * sent here, and sending happens by position in queueReadAndSend and onEvent case 2.
     */
    private void addReadCommand(int modbus, String description, boolean showInList,
                                int format, boolean includeUnit, boolean includeUnit2,
                                int unit1, int unit2, String[] states, int decimals) {
        BlePollItem item = new BlePollItem(modbus, description, showInList, format,
                includeUnit, includeUnit2, unit1, unit2, states,
                false, 0.0F,decimals);
        readCommands.add(item);

    }

    /**
     * Float read entries keep the register in floatCommand as well as command. The first send uses
     * floatCommand, and later sends in onEvent use command.
     */
    private void addReadFloatCommand(int modbus, String description, boolean showInList,
                                     int format, boolean includeUnit, boolean includeUnit2,
                                     int unit1, int unit2, String[] states,int bitIndex) {
        BlePollItem item = new BlePollItem(modbus, description, showInList, format,
                includeUnit, includeUnit2, unit1, unit2, states,
                true, modbus,0,bitIndex);
        readCommands.add(item);
    }




    /**
     * Appends the bit reads of register 119 with their labels. The extended mode also adds the 126
     * to 132 pairs, and the shared 108 to 114 pairs always come last, so each total precedes its
     * fraction. It then sends the entry at readIndex, which is 0 on the first connection, and the
     * chain continues in onEvent case 2.
     */
    private void queueReadAndSend(boolean extended) {
        addReadFloatCommand(119, getString(R.string.txt_bjztx), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 0);
        addReadFloatCommand(119, getString(R.string.txt_bjztk), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 1);
        addReadFloatCommand(119, getString(R.string.txt_bjzts), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 2);
        addReadFloatCommand(119, getString(R.string.txt_bjzta), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 3);

        if (extended) {
            addReadFloatCommand(119, getString(R.string.txt_jwdxbj), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 4);
            addReadFloatCommand(119, getString(R.string.txt_cwdxbj), true, 4, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)}, 5);
            addReadCommand(126, getString(R.string.txt_rllj), true, 2, true, false, -10, 0, null,3);
            addReadCommand(128, getString(R.string.txt_rlljxs), true, 2, true, false, -10, 0, null, 3);
            addReadCommand(130, getString(R.string.txt_lllj), true, 2, true, false, -10, 0, null,3);
            addReadCommand(132, getString(R.string.txt_llljxs), true, 2, true, false, -10, 0, null,3);
        }
        addReadCommand(108, getString(R.string.txt_zxlj), true, 2, true, false, -17, 0, null, 3);
        addReadCommand(110, getString(R.string.txt_zxllxs), true, 2, true, false, -17, 0, null, 3);
        addReadCommand(112, getString(R.string.txt_fxlj), true, 2, true, false, -17, 0, null, 3);
        addReadCommand(114, getString(R.string.txt_fxllxs), true, 2, true, false, -17, 0, null, 3);

        BlePollItem item = readCommands.get(readIndex);
        Log.d("step:","step  + kkkk"+item.command +"   "+item.floatCommand);
        if (item.isFloat) {
            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 0x04, item.floatCommand), String.valueOf(item.floatCommand), false, 1);
        } else {
            // Only this first send uses buildCommand, with its flag set for format 3. Later
            // sends in onEvent use buildRead or buildFloatRead.
            BleClient.getInstance().sendCommand(BleCommands.buildCommand((byte) 0x04, item.command, item.dataType == 3, 0), String.valueOf(item.command), false, 1);
        }
    }

    /**
     * Short-mode read list. The unit registers 116 to 118 are read first, so their strings are
     * usually set before value rows appear, and message 2 redraws when 116 or 117 arrives.
     */
    private void buildReadList() {
        addReadCommand(116, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(117, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(118, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(100, getString(R.string.txtssll), true, 1, true, true, -1, -4, null,3);
        addReadCommand(102, getString(R.string.txtssls), true, 1, true, true, -1, -4, null,3);
        addReadCommand(104, getString(R.string.txt_llbfb), true, 1, true, false, -2, 0, null, 3);
        // Register 106 has decimals 0, and onInject also truncates its value to an integer.
        addReadCommand(106, getString(R.string.txt_ddl), true, 1, false, false, -2, 0, null, 0);
        queueReadAndSend(false);
    }

    /**
     * Extended read list. The unit registers 134 and 135 come first, then 116 to 118, and then the
     * extended value rows.
     */
    private void buildExtendedReadList() {
        addReadCommand(134, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(135, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(116, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(117, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(118, "", false, 3, false, false, 0, 0, null, 0);
        addReadCommand(120, getString(R.string.txtssrl), true, 1, true, false, -9, 0, null,3);
        addReadCommand(122, getString(R.string.txt_jw), true, 1, true, false, -13, 0, null,2);
        addReadCommand(124, getString(R.string.txt_cw), true, 1, true, false, -13, 0, null,2);
        addReadCommand(100, getString(R.string.txtssll), true, 1, true, true, -1, -4, null,3);
        // Register 119 is also read as a whole, and its parsed number selects one of the two state
        // strings.
        addReadCommand(119, getString(R.string.txt_bjzt), true, 3, false, false, 0, 0, new String[]{getString(R.string.wbj), getString(R.string.ybj)},0);
        queueReadAndSend(true);
    }

    /**
     * Maps a row's unit code to display text. Three codes give fixed strings, five give the
     * strings read from the unit registers, and any other code gives "", so no unit appears.
     */
    private String getUnitText(int unit) {
        switch (unit) {
            case -1:
                return unit116;
            case -4:
                return unit117;
            case -17:
                return unit118;
            case 10099:
                return "K";
            case -9:
                return unit134;
            case -2:
                return "%";
            case -10:
                return unit135;
            case -13:
                return "℃";
            default:
                return "";
        }
    }

    /**
     * Created only when the read list completes, and cancelled in onDetach.
     */
    private Timer timer;

    /**
     * Milliseconds between poll rounds.
     */
    private int pollInterval = 30000;
    private int retryDelay = 500;

    /**
     * Copied from the application on event 0 and closed in onDetach.
     */
    BluetoothSocket socket;


    /**
     * Creates the fragment through the no-argument constructor and attaches the arguments, so
     * Android can recreate it with the same Bundle.
     */
    public static BleLookFragment newInstance(Bundle args) {
        BleLookFragment fragment = new BleLookFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_look;
    }

    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Event codes: 0 means the connection is ready, 2 is a read-list response, 3 is a poll
     * response, 7 requests a pause and 9 resumes.
     */
    @Override
    public void onEvent(BusEvent event) {
        switch (event.getCode()) {
            // connection ready: build the one-time read list
            case 0:
                Log.d("step:","step  + weqwewq");

                // The socket is kept here so onDetach can close it.
                socket = app.bluetoothSocket;
                if (app.selectedIndex == 0) {
                    buildReadList();
                } else {
                    buildExtendedReadList();
                }

                break;
            // response to a polling command
            case 3:
                // While paused, a poll response is discarded without advancing pollIndex or
                // sending the next command, so the round stops. Resume resets pollIndex to 0.
                if (paused) {
                    return;
                }
                BleMessage message = (BleMessage) event.getData();
                // The entry is chosen by position. Its dataType, states and decimals decide how
                // the response is parsed.
                BlePollItem pollItem = pollCommands.get(pollIndex);
                Log.d("FAFSAFAFSAFAFAFA:","jjjjj   "+message.getCommand()+"   BEAN:"+pollItem.command);
                if (pollItem.isFloat) {
                    postParsedFloat(message.getData(), pollItem.command, pollItem.showInList, pollItem.dataType, pollItem.states,pollItem.bitIndex);
                } else {
                    postParsedValue(message.getData(), pollItem.command, pollItem.showInList, pollItem.dataType, pollItem.states,pollItem.decimals);
                }
                pollIndex++;
                // The round ends, and pollIndex returns to 0, once every entry has been answered.
                // The next tick then starts over.
                if (pollIndex < pollCommands.size()) {
                    // The next entry's own isFloat picks its frame builder.
                    if (pollCommands.get(pollIndex).isFloat) {
                        BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 0x04, pollCommands.get(pollIndex).command), String.valueOf(pollCommands.get(pollIndex).command), true, 1);
                    } else {
                        BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 0x04, pollCommands.get(pollIndex).command), String.valueOf(pollCommands.get(pollIndex).command), true, 1);
                    }
                } else {
                    pollIndex = 0;
                }
                break;
            // response to a command of the initial read list
            case 2:
                // Guards against a response arriving before any read list was built.
                if (readCommands.size() > 0) {
                    BleMessage message2 = (BleMessage) event.getData();
                    Log.d("FAFSAFAFSAFAFAFA:","jjjjj   "+message2.getCommand());
                    Log.d("step:",message2.getData());

                    BlePollItem item = readCommands.get(readIndex);
                    Log.d("Index:","Index:" + readIndex + " cmd:" + message2.getCommand() + " beanCmd:" + item.command);
                    if (item.isFloat) {
                        postParsedItem(message2.getData(), item.floatCommand, item.label, item.showInList, item.dataType, item.showUnit, item.showSecondUnit, item.unit, item.secondUnit, item.states,item.bitIndex);
                    } else {
                        Log.d("step:",""+"2");

                        postParsedCommand(message2.getData(), item.command, item.label, item.showInList, item.dataType, item.showUnit, item.showSecondUnit, item.unit, item.secondUnit, item.states,item.decimals);
                    }
                    Log.d("step:",""+"3");

                    readIndex++;
                    // Same as readIndex < readCommands.size(). When this fails, every read entry
                    // has been answered.
                    if (readIndex <= readCommands.size() - 1) {
                        if (readCommands.get(readIndex).isFloat) {
                            BleClient.getInstance().sendCommand(BleCommands.buildFloatRead((byte) 0x04, readCommands.get(readIndex).command), String.valueOf(readCommands.get(readIndex).command), false, 1);
                        } else {
                            BleClient.getInstance().sendCommand(BleCommands.buildRead((byte) 0x04, readCommands.get(readIndex).command), String.valueOf(readCommands.get(readIndex).command), false, 1);
                        }
                        Log.d("step:",""+"4");

                    } else {
                        // A delay of 0 makes the first tick fire right away, so polling starts as
                        // soon as reading ends. The Timer thread only posts message 3, and the
                        // round itself starts on the handler.
                        timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                handler.sendEmptyMessage(3);
                            }
                        }, 0, pollInterval);
                        // A pause requested during the read list could not post event 8, because
                        // readIndex had not reached the end. At this point it has, so the pending
                        // 8 is posted here.
                        if (paused) {
                            EventBus.getDefault().post(new BusEvent<>(8));
                        }
                    }
                }
                break;
            // pause requested
            case 7:
                // Event 8 is posted immediately only once the read list is finished, and otherwise
                // case 2 posts it when reading ends.
                paused = true;
                if (readIndex == readCommands.size())
                    EventBus.getDefault().post(new BusEvent<>(8));
                break;
            // resume polling
            case 9:
                // Polling resumes at the next tick, which rebuilds pollCommands from index 0.
                paused = false;
                pollIndex = 0;
                break;
            default:
                break;
        }
    }



    @Override
    public void initView(View view) {
        // Needs an attached activity. This must run before onEvent, which reads app.
        app = (CApplication) getActivity().getApplication();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));


         // Each row's text is value plus unit. The unit part is the first unit's text, followed by
         // "/" and the second unit when showSecondUnit is set. A nonzero decimals value formats
         // the number through NumberFormatter, with commas removed. Key 106 is instead cast to
         // int, so "7.9" shows as "7".
         adapter=SlimAdapter.create().register(R.layout.item_details, new SlimInjector<BleDetailItem>() {
            @Override
            public void onInject(BleDetailItem data, IViewInjector injector) {
                String unit = "";
                if (data.showUnit)
                    unit += getUnitText(data.unit);
                if (data.showSecondUnit)
                    unit += "/" + getUnitText(data.secondUnit);
                String value = "";
                if (data.decimals != 0)
                    value = NumberFormatter.format(Float.parseFloat(data.value), data.decimals).replace(",", "");
                else
                    value = data.value;
                if (data.key == 106)
                    value = String.valueOf((int) Float.parseFloat(data.value));
                injector.text(R.id.tv_title, data.title).text(R.id.tv_content, value + unit);

            }
        }).attachTo(mRecyclerView);
        // Later changes to items are made visible through notifyDataSetChanged calls in the
        // handler.
        adapter.updateData(items);


    }

    @Override
    public void onDetach() {
        // Cancelling stops further ticks, so no new round is posted after detach.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // A failure while closing is only printed, and onDetach still continues to super.onDetach.
        try {
            if (socket!=null) {
                socket.close();
                socket.getInputStream().close();
                socket.getOutputStream().close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }


    /**
     * Turns a read-list response into a row posted with message 1. The hex string's second byte,
     * taken after removing spaces, must equal the 0x04 sent with each request, and the checksum
     * must pass. Rows with states use the parsed number as an index, and an index out of range
     * falls back to states[0]. Entries not shown in the list set a unit string instead.
     */
    private void postParsedCommand(String s, int command, String label, boolean showInList,
                                  int dataType, boolean showUnit, boolean showSecondUnit,
                                  int unit, int secondUnit, String[] states,int decimal) {
        BleDetailItem item = null;
        if (s.length() >= 4) {
            // For "01 04 02 ..." the spaces are removed, giving "010402...", and characters 2 to 4
            // give "04".
            String fc = s.replace(" ", "").substring(2, 4);
            if (fc.equals("04")) {
                if (BleDataUtils.verifyChecksum(s)) {
                    if (showInList) {

                        Log.d("blueGet", "Look:" + s + "  cmd:" + label);
                        String value = BleDataUtils.parseByModel(s, dataType);
                        Log.d("blueGet", "Look:" + value + "  cmd:" + label);

                        if (states == null) {
                            item = new BleDetailItem(label, value,
                                    showUnit, showSecondUnit, unit,
                                    secondUnit, command, decimal);
                        } else {

                            if (Integer.parseInt(value) < states.length) {
                                item = new BleDetailItem(label,
                                        states[Integer.parseInt(value)],
                                        showUnit, showSecondUnit, unit,
                                        secondUnit, command,0);
                            } else {
                                item = new BleDetailItem(label,
                                        states[0],
                                        showUnit, showSecondUnit, unit,
                                        secondUnit, command,0);
                            }

                        }
                    } else {
                        // Only 116 and 117 ask for a redraw here. Units 118, 134 and 135 show up
                        // at the next redraw.
                        switch (command) {
                            case 116:
                                unit116 = BleDataUtils.getMeasureUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                handler.sendEmptyMessage(2);
                                break;
                            case 117:
                                unit117 = BleDataUtils.getTimeUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                handler.sendEmptyMessage(2);
                                break;
                            case 118:
                                unit118 = BleDataUtils.getMeasureUnitAlt(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 134:
                                unit134 = BleDataUtils.getPowerUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 135:
                                unit135 = BleDataUtils.getEnergyUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            default:
                                break;
                        }
                    }
                }
                // A list entry whose checksum or parse produced no row still gets a row with value
                // "0", so every read row appears. This needs the 0x04 check to have passed.
                if (item == null && showInList)
                    item = new BleDetailItem(label, "0", showUnit,
                            showSecondUnit, unit, secondUnit, command);


                if (item != null) {

                    Message ms = handler.obtainMessage();
                    ms.what = 1;
                    ms.obj = item;
                    handler.sendMessage(ms);

                }
            }
        }
    }

    /**
     * Float version of postParsedCommand, used for bit reads of register 119. It takes the same
     * 0x04 and checksum gates, but adds no "0" placeholder when they fail.
     */
    private void postParsedItem(String s, float floatCommand, String label,
                               boolean showInList, int dataType,
                               boolean showUnit, boolean showSecondUnit,
                               int unit, int secondUnit, String[] states,int bitIndex) {
        BleDetailItem item = null;
        String fc = s.replace(" ", "").substring(2, 4);
        if (fc.equals("04")) {
            if (BleDataUtils.verifyChecksum(s)) {
                if (showInList) {
                    // The whole-register parse is computed first and then replaced for format 4.
                    String value = BleDataUtils.parseByModel(s, dataType);
                    // Format 4 is a single-bit read, and the value is replaced by the bit at index
                    // bitIndex.
                    if (dataType == 4) {
                        value = BleDataUtils.getBitAt(s, bitIndex);
                    }
                    if (states == null)
                        item = new BleDetailItem(label, value, showUnit,
                                showSecondUnit, unit, secondUnit, floatCommand,bitIndex);
                    else {
                        if (Integer.parseInt(value) < states.length)
                            item = new BleDetailItem(label, states[Integer.parseInt(value)],
                                    showUnit, showSecondUnit, unit, secondUnit, floatCommand,bitIndex);
                        else
                            item = new BleDetailItem(label, states[0],
                                    showUnit, showSecondUnit, unit, secondUnit, floatCommand,bitIndex);
                    }
                }
            }
        }
        if (item != null) {
            Message ms = handler.obtainMessage();
            ms.what = 1;
            ms.obj = item;
            handler.sendMessage(ms);

        }
    }

    /**
     * Turns a poll response into a BleValue posted with message 4, which updates a row by key. A
     * states index out of range posts nothing. Entries not shown in the list set the unit string
     * for their register.
     */
    private void postParsedValue(String s, int command, boolean showInList, int dataType, String[] states,int decimal) {
        if (s.length() > 4) {
            String fc = s.replace(" ", "").substring(2, 4);
            if (fc.equals("04")) {
                if (BleDataUtils.verifyChecksum(s)) {
                    if (showInList) {
                        String value = BleDataUtils.parseByModel(s, dataType);
                        Log.d("blueGet", "Look:" + value + " cmd" + command);
                        BleValue item = null;
                        if (states == null)
                            item = new BleValue(command, value,decimal);
                        else {
                            if (Integer.parseInt(value) < states.length)
                                item = new BleValue(command, states[Integer.parseInt(value)],0);
                        }
                        // item is null only when the states index was out of range.
                        if (item != null) {
                            Message ms = handler.obtainMessage();
                            ms.what = 4;
                            ms.obj = item;
                            handler.sendMessage(ms);

                        }
                    } else {
                        switch (command) {
                            case 116:
                                unit116 = BleDataUtils.getMeasureUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 117:
                                unit117 = BleDataUtils.getTimeUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 118:
                                unit118 = BleDataUtils.getMeasureUnitAlt(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 134:
                                unit134 = BleDataUtils.getPowerUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            case 135:
                                unit135 = BleDataUtils.getEnergyUnit(Short.parseShort(BleDataUtils.parseByModel(s, dataType)));
                                break;
                            default:
                                break;
                        }
                        // Every unit register, 118, 134 and 135 included, triggers a redraw while
                        // polling.
                        handler.sendEmptyMessage(2);
                    }
                }
            }
        }
    }

    /**
     * bitIndex is passed as the BleValue's first argument. Out-of-range states post
     * nothing.
     */
    private void postParsedFloat(String s, int command, boolean showInList, int dataType, String[] states,int bitIndex) {
        Log.d("blueGetFloat", "Look:" + s);
        if (s.length() > 4) {
            String fc = s.replace(" ", "").substring(2, 4);
            if (fc.equals("04")) {
                if (BleDataUtils.verifyChecksum(s)) {
                    if (showInList) {
                        String value = BleDataUtils.parseByModel(s, dataType);
                        // Format 4 takes a single bit of the response, chosen by bitIndex, as the
                        // value.
                        if (dataType == 4) {
                            value = BleDataUtils.getBitAt(s, bitIndex);
                        }
                        BleValue item = null;
                        if (states == null)
                            item = new BleValue(bitIndex, value);
                        else {
                            if (Integer.parseInt(value) < states.length)
                                item = new BleValue(bitIndex, states[Integer.parseInt(value)]);
                        }
                        if (item != null) {
                            Message ms = handler.obtainMessage();
                            ms.what = 4;
                            ms.obj = item;
                            handler.sendMessage(ms);
                        }
                    }
                }
            }
        }
    }


}
