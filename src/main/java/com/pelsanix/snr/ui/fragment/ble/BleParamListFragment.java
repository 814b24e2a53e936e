/*
 * Shows a password gate, then a list of device parameters that are read one at a time over
 * Bluetooth. A matching password sets pwdLevel and posts event 7. Event 8 later triggers
 * buildCommandList, which queues read commands and sends the first one. Each reply arrives as
 * event 5 and is parsed in handleReply into a ParamItem, which the handler appends for display;
 * the next read is then sent, and event 9 is posted once the queue is exhausted. A timer resends
 * the current read if commandIndex has not moved between ticks, and events 10 and 11 pause and
 * resume the sequence, while tapping an editable row opens an input or selection screen whose
 * result is written back into that row.
 */
package com.pelsanix.snr.ui.fragment.ble;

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

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;
import app.ble.FileLogger;
import app.ble.HexUtil;

import util.ToastUtil;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.BleMessage;
import model.CommandItem;
import model.ParamItem;

import settings.AppSettings;

/**
 * Keeps the read sequence in commands, commandIndex, savedIndex and waiting. Event callbacks, the
 * timer thread and the handler all reach this state, so any change must keep commandIndex pointing
 * at the command whose reply is expected next.
 */
public class BleParamListFragment extends AppBaseFragment implements View.OnClickListener {

    /**
     * Taken from the activity in initView and null until then. It supplies selectedIndex, the
     * three password getters and the Bluetooth socket.
     */
    private CApplication app;
    /**
     * Cached from the application on event 0 so that onDetach can close it; it stays null if event
     * 0 never arrives.
     */
    private BluetoothSocket socket;

    /**
     * Made visible in onClick, with mLinear hidden, once a password matches.
     */
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.btn_pwd_sure)
    Button m_btnSure;
    @BindView(R.id.linear)
    LinearLayout mLinear;

    /**
     * Source of the typed password; surrounding spaces are trimmed before it is compared.
     */
    @BindView(R.id.edit_pwd)
    EditText m_etPwd;

    /**
     * Bound to items in initView; every change to items here is followed by notifyDataSetChanged.
     */
    private SlimAdapter adapter;
    /**
     * Rows shown on screen, in reply order. Only the handler appends to it, and a rejected reply
     * adds no row, so it can hold fewer rows than commands.
     */
    private List<ParamItem> items = new ArrayList<>();
    private StringBuilder textBuilder = new StringBuilder();
    /**
     * Moves each parsed ParamItem onto the handler's looper thread before it touches items and the
     * adapter, because handleReply runs from the event callback. The same handler also runs the
     * delayed list build scheduled on event 8.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Only what == 1 is used, and handleReply is its only sender.
            if (msg.what == 1) {
                ParamItem item = (ParamItem) msg.obj;
                items.add(item);
                adapter.notifyDataSetChanged();
            }
            // Returning false lets Handler.handleMessage run as well, which does nothing for a
            // plain Handler.
            return false;
        }
    });
    /**
     * Request codes passed to openActivityForResult and matched in onActivityResult: 1 for free
     * input and 2 for choosing an option.
     */
    private int requestCodeInput = 1, requestCodeSelect = 2;
    /**
     * Access level 0, 1 or 2, set in onClick. It decides which entries buildCommandList adds,
     * which rows are editable and whether export is allowed. It starts at 2.
     */
    private int pwdLevel = 2;

    /**
     * The row whose editor is open. onActivityResult writes into this same object, so the list
     * shows the new value after notifyDataSetChanged.
     */
    private ParamItem selectedItem;//选中的item
    /**
     * Watchdog timer started in initView and cancelled in onDetach.
     */
    private Timer timer;

    /**
     * Attaches args unchanged as the fragment arguments.
     */
    public static BleParamListFragment newInstance(Bundle args) {
        BleParamListFragment fragment = new BleParamListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_param_list;
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void initView(View view) {
        // Must run before any event handling that reads app.
        app = (CApplication) getActivity().getApplication();
        m_btnSure.setOnClickListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // Binds each ParamItem to item_details: it formats the value with its unit, sets the
        // title, and makes the row open an editor when the row is editable.
        adapter = SlimAdapter.create()
                .register(R.layout.item_details, new SlimInjector<ParamItem>() {

                    @Override
                    public void onInject(ParamItem data, IViewInjector injector) {
                        String unit = "";
                        // Types 5, 6 and 7 are shown verbatim, with no unit suffix and no scaling.
                        if (data.type != 5 && data.type != 6 && data.type != 7) {
                            // The unit suffix comes from unitOf, and a secondary unit is appended
                            // after a slash. Example: unit -13 gives "℃"; a code that unitOf does
                            // not list gives an empty suffix.
                            if (data.hasUnit)
                                unit = "" + unitOf(data.unit);
                            if (data.hasSecondUnit)
                                unit += "/" + unitOf(data.secondUnit);
                            String content = "";
                            // Option rows already hold the option text chosen in handleReply, so
                            // they are never divided by divisor.
                            if (data.options != null) {
                                content = data.value;
                            } else if (!TextUtils.isEmpty(data.value)) {
                                // Numeric rows are divided by divisor as floats. Example: a raw
                                // "253" for address 258, divisor 10 and unit -13, shows "25.3℃".
                                content = String.valueOf(Float.parseFloat(data.value) / data.divisor);
                            } else {
                                content = data.value;
                            }

                            // showAsInteger overrides the scaling and truncates the raw value,
                            // ignoring divisor. Example: "12.9" shows "12". An empty value stays
                            // empty.
                            if (data.showAsInteger && !TextUtils.isEmpty(data.value)) {
                                content = String.valueOf((int) Float.parseFloat(data.value));
                            }
                            injector.text(R.id.tv_content, content + unit);
                        } else {
                            injector.text(R.id.tv_content, data.value);
                        }
                        injector.text(R.id.tv_title, data.title)
                                .clicked(R.id.linear, new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Rows built with editable false ignore taps, such as the
                                        // level-2-only entries when they are viewed at level 0 or
                                        // 1.
                                        if (data.editable) {
                                            selectedItem = data;//选中的item
                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("data", data);
                                            // A null or empty options array means free input
                                            // through BleUpdateInfo1Activity. Otherwise the
                                            // options are passed under "str" for a choice in
                                            // BleUpdateInfo2Activity.
                                            if (data.options == null || data.options.length == 0) {//输入
                                                openActivityForResult(BleUpdateInfo1Activity.class, requestCodeInput, bundle);
                                            } else {//选择
                                                bundle.putStringArray("str", data.options);
                                                openActivityForResult(BleUpdateInfo2Activity.class, requestCodeSelect, bundle);
                                            }
                                        }
                                    }
                                });
                    }
                }).attachTo(mRecyclerView);
        adapter.updateData(items);
        // The watchdog first runs after 2 s and then every 3 s on the Timer's own thread,
        // independent of the reply events.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // There is nothing to watch until buildCommandList has filled commands.
                if (commands == null)
                    return;
                if (commands.size() == 0)
                    return;
                // Every command still awaiting its reply is watched, the first and the last too.
                // Example: with 60 commands, indices 0 to 59 are watched.
                if (commandIndex < commands.size()) {//命令还没发完
                    // savedIndex starts at -1, so the first tick that sees an index only records
                    // it. A resend needs two ticks at the same index, which means at least 3 s
                    // without a reply.
                    if (savedIndex == -1) {
                        savedIndex = commandIndex;
                    } else {
                        // An unchanged commandIndex across a whole period means the reply has not
                        // arrived, so the current read is built again and resent. The watchdog
                        // does not read waiting, so it also resends during a pause.
                        if (savedIndex == commandIndex) {//索引没变则重发当前命令
                            int id = commands.get(commandIndex).address;
                            byte[] content = null;
                            // The address table 218/221/233/274 → 3, 209/226 → 7, otherwise 0
                            // appears here, in buildCommandList and in event cases 5 and 11; all
                            // four copies must stay identical.
                            if (id == 218 || id == 221 || id == 233 || id == 274) {
                                content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 3);
                            } else if (id == 209 || id == 226) {
                                content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 7);
                            } else {
                                content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 0);
                            }
                            BleClient.getInstance().sendCommand(content, String.valueOf(commands.get(commandIndex).address), false, 2);
                        } else {
                            // The index moved since the last tick, so replies are flowing; only
                            // the new position is recorded.
                            savedIndex = commandIndex;
                        }
                    }
                } else if (commandIndex == items.size() - 1) {
                    // Once commandIndex has passed the last command, the watchdog posts event 9
                    // only while commandIndex equals items.size() - 1.
                    EventBus.getDefault().post(new BusEvent<>(9));
                }
            }
        }, 2000, 3000);
    }

    /**
     * The commandIndex seen at the previous watchdog tick. -1 means nothing has been recorded yet.
     */
    private int savedIndex = -1;

    /**
     * Wraps the arguments in a CommandItem and appends it. Its position in commands is its read
     * order, and event 5 later passes these same fields to handleReply to build the ParamItem.
     */
    private void addCommand(int address, String title, int dataType, boolean hasUnit, boolean hasSecondUnit, int unit, int secondUnit, String[] options, int divisor, boolean editable, boolean commandFlag, boolean showAsInteger, boolean signed) {
        CommandItem item = new CommandItem(address, title, dataType, hasUnit, hasSecondUnit, unit, secondUnit, options, divisor, editable, commandFlag, showAsInteger, signed);
        commands.add(item);
    }

    /**
     * Ordered read queue filled by buildCommandList. Nothing in this class clears it, so each
     * build appends to what is already there.
     */
    private List<CommandItem> commands = new ArrayList<>();
    /**
     * Index of the command whose reply is awaited. It advances only in event 5, so it also counts
     * the replies consumed.
     */
    private int commandIndex = 0;
    /**
     * Set by event 10 and cleared by event 11. While it is set, event 5 drops replies and
     * commandIndex stays where it is.
     */
    private boolean waiting = false;

    /**
     * Appends the parameters readable at the given level to commands, then sends the read for
     * commands[commandIndex]. Level 0 gets the short list only, while levels 1 and 2 also get
     * everything inside the level != 0 blocks. Entries marked level == 2 are editable only at
     * level 2. Entries under app.selectedIndex == 1 are added only for that device type. List order
     * is read order, and a reply is matched to its entry by position.
     */
    private void buildCommandList(int level) {
        // The language entry is added at every level and for every device type, so commands always
        // has at least one entry when the first read below is sent.
        addCommand(201, getString(R.string.txt_yy), 3, false, false, 0, 0, new String[]{getString(R.string.lg_zh), getString(R.string.lg_en)}, 1, true, true,false, false);

        // Entries under selectedIndex == 1 are added only for that device type. They sit ahead of
        // the shared flow entries, so they are read first.
        if (app.selectedIndex == 1) {
            addCommand(244, getString(R.string.txt_nllc), 2, false, false, 0, 0, null, 10000, true, false,false, false);
        }
        if (app.selectedIndex == 1) {
            addCommand(134, getString(R.string.txt_rldw), 3, false, false, 0, 0, new String[]{"KW", "MW", "kJ/h", "MJ/h", "GJ/h"}, 1, true, true,false, false);
        }
        if (app.selectedIndex == 1) {
            addCommand(246, getString(R.string.txt_czms), 3, false, false, 0, 0, new String[]{getString(R.string.zz), getString(R.string.rl), getString(R.string.lr)}, 1, true, true,false, false);
        }
        if (app.selectedIndex == 1) {
            // Argument order is address, title, data type, hasUnit, hasSecondUnit, unit code,
            // second unit code, options, divisor, editable, commandFlag, showAsInteger, signed.
            addCommand(247, getString(R.string.txt_wdznsj), 3, true, false, -4, 0, null, 1, true, true,true, false);
        }
        if (app.selectedIndex == 1) {
            addCommand(258, getString(R.string.txt_xwcsz), 3, true, false, -13, 0, null, 10, true, true,false, false);
        }
        addCommand(140, getString(R.string.txt_lllc), 2, false, false, 0, 0, null, 10000, true, false,false, false);
        addCommand(116, getString(R.string.txt_lldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true,false, false);
        addCommand(117, getString(R.string.txt_sjdw), 3, false, false, 0, 0, new String[]{"s", "min", "h"}, 1, true, true,false, false);
        addCommand(118, getString(R.string.txt_ljlldw), 3, false, false, 0, 0, new String[]{"L", "m3", "kg", "t", "gal", "Igal"}, 1, true, true,false, false);
        addCommand(202, getString(R.string.txt_llxsjd), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,true, false);
        addCommand(142, getString(R.string.txt_llqc), 3, true, false, -2, 0, null, 10, true, true,false, false);
        addCommand(143, getString(R.string.txt_sjcs), 3, true, false, -5, 0, null, 1, true, true,true, false);
        addCommand(151, getString(R.string.txt_llfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f)}, 1, true, true,false, false);
        addCommand(178, getString(R.string.txt_clfx), 3, false, false, 0, 0, new String[]{getString(R.string.fx_z), getString(R.string.fx_f), getString(R.string.fx_s)}, 1, true, true,false, false);
        // Everything in this block is read only at levels 1 and 2.
        if (level != 0) {
            if (app.selectedIndex == 1) {
                addCommand(250, getString(R.string.txt_nlmcscdl), 2, true, false, -14, 0, null, 1000, level == 2 ? true : false, false,false, false);
                addCommand(126, getString(R.string.txt_rlljzs), 2, false, false, 0, 0, null, 1, true, false,true,
                        false);
                addCommand(128, getString(R.string.txt_rlljxs), 2, false, false, 0, 0, null, 1000, true, false,false, false);
                addCommand(130, getString(R.string.txt_llljzs), 2, false, false, 0, 0, null, 1, true, false,true, false);
                addCommand(132, getString(R.string.txt_llljxs), 2, false, false, 0, 0, null, 1000, true, false,false, false);
            }
            addCommand(108, getString(R.string.txt_zxllzs), 2, false, false, 0, 0, null, 1, true, false,true, false);
            addCommand(110, getString(R.string.txt_zxllxs), 2, false, false, 0, 0, null, 1000, true, false,false, false);
            addCommand(112, getString(R.string.txt_fxllzs), 2, false, false, 0, 0, null, 1, true, false,true, false);
            addCommand(114, getString(R.string.txt_fxllxs), 2, false, false, 0, 0, null, 1000, true, false,false, false);
            if (app.selectedIndex == 1) {
                addCommand(259, getString(R.string.txt_jwbc), 3, true, false, -13, 0, null, 10, level == 2 ? true : false, true,false, true);
                addCommand(260, getString(R.string.txt_cwbc), 3, true, false, -13, 0, null, 10, level == 2 ? true : false, true,false, true);
                addCommand(252, getString(R.string.txt_csjz), 3, false, false, 0, 0, new String[]{getString(R.string.shui), getString(R.string.txt_qita)}, 1, level == 2 ? true : false, true,false, false);
                addCommand(253, getString(R.string.txt_gkyl), 3, false, false, 0, 0, new String[]{"0.6MPa", "1.6MPa"}, 1, level == 2 ? true : false, true,false, false);
                addCommand(254, getString(R.string.txt_brr), 2, true, false, -11, 0, null, 100, level == 2 ? true : false, false,false, false);
                addCommand(256, getString(R.string.txt_md), 2, true, false, -12, 0, null, 100, level == 2 ? true : false, false,false, false);
                addCommand(248, getString(R.string.txt_dlsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, level == 2 ? true : false, true,false, false);
                addCommand(249, getString(R.string.txt_mcsclx), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ll), getString(R.string.nl)}, 1, level == 2 ? true : false, true,false, false);
                addCommand(261, getString(R.string.txt_nlzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, level == 2 ? true : false, true,false, false);
            }
            addCommand(144, getString(R.string.txt_btcjjg), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,false, false);
            addCommand(145, getString(R.string.txt_btxmsj), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,false, false);
            addCommand(146, getString(R.string.txt_ldxz), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, true);
            addCommand(148, getString(R.string.txt_cgqxs), 2, false, false, 0, 0, null, 100000, level == 2 ? true : false, false,false, false);
            // Options come from presetValues, so the reply is an index into that 36-entry array.
            addCommand(150, getString(R.string.txt_ghtc), 3, false, false, 0, 0, presetValues, 1, level == 2 ? true : false, true,false, false);
            addCommand(152, getString(R.string.txt_ldtz), 3, false, false, 0, 0, new String[]{getString(R.string.tz)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(153, getString(R.string.txt_llzlql), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ql)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(154, getString(R.string.txt_kgjcyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(155, getString(R.string.txt_kgjckz), 3, true, false, -2, 0, null, 1, level == 2 ? true : false, false,true, false);
            addCommand(156, getString(R.string.txt_fxsc), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(157, getString(R.string.txt_sbdz), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,true, false);
            addCommand(158, getString(R.string.txt_btl), 3, false, false, 0, 0, new String[]{"1200", "2400", "4800", "9600", "19200", "38400", "57600"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(159, getString(R.string.txt_llxzyn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(160, getString(R.string.txt_llxzyx), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(162, getString(R.string.txt_llxzxs1), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, false);
            addCommand(164, getString(R.string.txt_llxzd2), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(166, getString(R.string.txt_llxzxs2), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, false);
            addCommand(168, getString(R.string.txt_llxzd3), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(170, getString(R.string.txt_llxzxs3), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, false);
            addCommand(172, getString(R.string.txt_llxzd4), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(174, getString(R.string.txt_llxzxs4), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, false);
            addCommand(176, getString(R.string.txt_ltmd), 2, true, false, -6, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(179, getString(R.string.txt_jfyzyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            // This row has both a unit and options. The row shows the option text with the unit
            // appended, so reply index 3 displays "0.050m/s".
            addCommand(180, getString(R.string.txt_jfyzxs), 3, true, false, -8, 0, new String[]{"0.010", "0.020", "0.030", "0.050", "0.080", "0.100", "0.200", "0.300", "0.500", "0.800"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(181, getString(R.string.txt_jfyzsj), 3, true, false, -5, 0, null, 1, level == 2 ? true : false, true,true, false);
            addCommand(182, getString(R.string.txt_dlsctzk), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, true);
            addCommand(184, getString(R.string.txt_dlsctzb), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, true);
            addCommand(186, getString(R.string.txt_mcsc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_pl), getString(R.string.txt_mc), getString(R.string.txt_bj)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(187, getString(R.string.txt_wscjtgzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_ddp), getString(R.string.txt_gdp)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(188, getString(R.string.txt_plsx), 2, false, false, 0, 0, null, 10, level == 2 ? true : false, false,false, false);
            addCommand(190, getString(R.string.txt_mcdl), 2, true, false, -7, 0, null, 1000, level == 2 ? true : false, false,false, false);
            addCommand(192, getString(R.string.txt_mckd), 3, false, false, 0, 0, new String[]{"200ms", "100ms", "50ms", "20ms", "10ms", "50%"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(193, getString(R.string.txt_bjscyx), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(194, getString(R.string.txt_kgbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(195, getString(R.string.txt_sxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(196, getString(R.string.txt_xxbjsn), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(197, getString(R.string.txt_sxxbjxs), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(198, getString(R.string.txt_sxbjz), 3, true, false, -2, 0, null, 10, level == 2 ? true : false, true,false, false);
            addCommand(199, getString(R.string.txt_xxbjz), 3, true, false, -2, 0, null, 10, level == 2 ? true : false, true,false, false);
            addCommand(200, getString(R.string.txt_bjhc), 3, true, false, -2, 0, null, 10, level == 2 ? true : false, true,false, false);
            addCommand(203, getString(R.string.txt_txxylx), 3, false, false, 0, 0, new String[]{"Modbus", "BACnet"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(204, getString(R.string.txt_txjyfs), 3, false, false, 0, 0, new String[]{getString(R.string.wjy), getString(R.string.jjy), getString(R.string.ojy)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(205, getString(R.string.txt_zjjhlx), 3, false, false, 0, 0, new String[]{"1234", "2143", "3412", "4321"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(206, getString(R.string.txt_mac), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,true, false);
            addCommand(207, getString(R.string.txt_bnsbdz), 2, false, false, 0, 0, null, 1, level == 2 ? true : false, false,true, false);
            addCommand(209, getString(R.string.txt_lymc), 5, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(216, getString(R.string.txt_lymm), 5, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(218, getString(R.string.txt_yhmm), 6, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(221, getString(R.string.txt_cjmm), 6, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(236, getString(R.string.txt_bdxs), 2, false, false, 0, 0, null, 100000, level == 2 ? true : false, false,false, false);
            addCommand(224, getString(R.string.txt_kgjcsx), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, false,true, false);
            addCommand(225, getString(R.string.txt_kgjcxx), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, false,true, false);
            addCommand(226, getString(R.string.txt_cgqbm), 6, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(233, getString(R.string.txt_cgqwh), 6, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            addCommand(238, getString(R.string.txt_lcpl), 3, false, false, 0, 0, new String[]{"3.15HZ", "6.25HZ", "12.5HZ", "25HZ"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(239, getString(R.string.txt_zy), 3, false, false, 0, 0, new String[]{"X1", "X3", "X9"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(240, getString(R.string.txt_csym), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(241, getString(R.string.txt_csll), 3, false, false, 0, 0, new String[]{getString(R.string.unallow), getString(R.string.alow)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(242, getString(R.string.txt_csls), 2, false, false, 0, 0, null, 1000, level == 2 ? true : false, false,false, true);
            addCommand(265, getString(R.string.txt_lbkz), 3, false, false, 0, 0, null, 10, level == 2 ? true : false, true,false, false);
            addCommand(266, getString(R.string.txt_ocmzt), 3, false, false, 0, 0, new String[]{getString(R.string.txt_wy), getString(R.string.youyuan)}, 1, level == 2 ? true : false, true,false, false);
            addCommand(267, getString(R.string.txt_lcdl), 2, false, false, 0, 0, null, 10000, level == 2 ? true : false, false,false, false);
            addCommand(269, getString(R.string.txt_gp), 3, false, false, 0, 0, new String[]{"50HZ", "60HZ"}, 1, level == 2 ? true : false, true,false, false);
            addCommand(271, getString(R.string.txt_mdxs), 2, false, false, 0, 0, null, 100000, level == 2 ? true : false, false,false, false);
            // The second unit code is never looked up because hasSecondUnit is false.
            addCommand(270, getString(R.string.txt_ld), 3, false, false, 0, 100, null, 100, level == 2 ? true : false, false,false, true);
            addCommand(273, getString(R.string.txt_gxlbsj), 3, false, false, 0, 0, null, 1, level == 2 ? true : false, true,true, false);
            if (app.selectedIndex == 1) {
                addCommand(262, getString(R.string.txt_bbqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, level == 2 ? true : false, true,false, false);
                addCommand(263, getString(R.string.txt_ddjlqc), 3, false, false, 0, 0, new String[]{getString(R.string.txt_qc)}, 1, level == 2 ? true : false, true,false, false);
                addCommand(274, getString(R.string.txt_xtsj), 7, false, false, 0, 0, null, 1, level == 2 ? true : false, false,false, false);
            }
        }
        // Added after every device-specific entry, so it is the final read at levels 1 and 2.
        if (level != 0) {
            addCommand(264, getString(R.string.txt_hfccsz), 3, false, false, 0, 0, new String[]{getString(R.string.txt_hf)}, 1, level == 2 ? true : false, true,false, false);
        }
        //发送当前索引的读取命令
        CommandItem item = commands.get(commandIndex);
        // Only the command at commandIndex is sent here. Each later one goes out after the
        // previous reply in event 5, or again from the watchdog.
        byte[] content = null;
        if (item.address == 218 || item.address == 221 || item.address == 233 || item.address == 274) {
            content = BleCommands.buildCommand((byte) 4, item.address, item.commandFlag, 3);
        } else if (item.address == 209 || item.address == 226) {
            content = BleCommands.buildCommand((byte) 4, item.address, item.commandFlag, 7);
        } else {
            content = BleCommands.buildCommand((byte) 4, item.address, item.commandFlag, 0);
        }
        // Every read in this class passes the address as a string and the same trailing false and
        // 2 to BleClient.
        BleClient.getInstance().sendCommand(content, String.valueOf(item.address), false, 2);
    }

    /**
     * Option texts for address 150. A position in this array is the value the device reports. As a
     * field initializer it is ready before buildCommandList runs, even though it appears later in
     * the class.
     */
    String[] presetValues = {
            "1", "2", "3", "4",
            "5", "6", "8", "10",
            "15", "20", "25", "32",
            "40", "50", "65", "80",
            "100", "125", "150", "200",
            "250", "300", "350", "400",
            "450", "500", "600", "700",
            "800", "900", "1000", "1200",
            "1400", "1600", "1800", "2000"
    };

    /**
     * Checks the typed password against the three stored passwords, sets pwdLevel, swaps the
     * password layout for the list and posts event 7. Reading starts only when event 8 arrives.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_pwd_sure) {
            String pwd = m_etPwd.getText().toString().trim();
            // Empty input and a mismatch each show a toast and leave the password layout in place.
            if (TextUtils.isEmpty(pwd)) {
                ToastUtil.show(getContext(), getString(R.string.input_pwd));
                return;
            } else {
                if (!pwd.equals(app.appHelper.getPassword()) &&
                        !pwd.equals(app.appHelper.getAdminPassword()) &&
                        !pwd.equals(app.appHelper.getSuperPassword())
                        ) {
                    ToastUtil.show(getContext(), getString(R.string.error_pwd));
                    return;
                }
            }
            // The checks run in this order, so when two stored passwords are equal the later
            // assignment wins. Example: if the user and admin passwords are the same, entering it
            // gives level 0.
            if (pwd.equals(app.appHelper.getAdminPassword())) pwdLevel = 1;
            if (pwd.equals(app.appHelper.getPassword())) pwdLevel = 0;
            if (pwd.equals(app.appHelper.getSuperPassword())) pwdLevel = 2;
            mLinear.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            EventBus.getDefault().post(new BusEvent<>(7));
        }
    }

    @Override
    public void onEvent(BusEvent event) {
        switch (event.getCode()) {
            case 0:
                // Caches the socket so that onDetach can close it.
                socket = app.bluetoothSocket;
                break;
            case 1://导出文件
                // Export is allowed only at level 2; other levels get a toast instead.
                if (pwdLevel == 2) {//开发者权限
                    if (items.size() == 0) return;
                    // Repeats the formatting in onInject, so each file line matches its on-screen
                    // row: title, " : ", value and unit suffix.
                    for (int i = 0; i < items.size(); i++) {
                        ParamItem data = items.get(i);
                        String unit = "";
                        String content = data.value;
                        if (data.type != 5 && data.type != 6 && data.type != 7) {
                            if (data.hasUnit)
                                unit = "" + unitOf(data.unit);
                            if (data.hasSecondUnit)
                                unit += "/" + unitOf(data.secondUnit);
                            if (data.options == null && !TextUtils.isEmpty(data.value)) {
                                content = String.valueOf(Float.parseFloat(data.value) / data.divisor);
                            }
                            if (data.showAsInteger && !TextUtils.isEmpty(data.value)) {
                                content = String.valueOf((int) Float.parseFloat(data.value));
                            }
                        }
                        // Each row becomes one line through FileLogger, and the toast afterwards
                        // shows FileLogger.getFilePath().
                        FileLogger.writeLine(items.get(i).title + " : " + content + unit + "");
                    }
                    ToastUtil.show(getContext(), String.format(getString(R.string.txt_file_hint), FileLogger.getFilePath()));

                } else {
                    ToastUtil.show(getContext(), getString(R.string.no_perssion));
                }
                break;
            case 5:
                // Replies that arrive before a list is built, or while the sequence is paused, are
                // dropped without advancing.
                if (commands.size() <= 0) return;
                if (waiting) return;
                BleMessage message = (BleMessage) event.getData();//接收到的信息
                // A reply that arrives after the last command has been answered only posts event 9
                // again.
                if (commandIndex == commands.size()) {
                    EventBus.getDefault().post(new BusEvent<>(9));
                    return;
                }
                // commandIndex advances whether or not handleReply produced a row, so a rejected
                // reply leaves that parameter out of the list and the next read is sent anyway.
                CommandItem item = commands.get(commandIndex);
                handleReply(message.getData(), item.address, item.title, item.type, item.hasUnit, item.hasSecondUnit, item.unit, item.secondUnit, item.options, item.divisor, item.editable, item.commandFlag, item.showAsInteger, item.signed);
                commandIndex++;
                // The next read goes out immediately. When none remain, event 9 is posted instead.
                if (commandIndex < commands.size()) {//还有命令要发送
                    int id = commands.get(commandIndex).address;
                    byte[] content = null;
                    if (id == 218 || id == 221 || id == 233 || id == 274) {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 3);
                    } else if (id == 209 || id == 226) {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 7);
                    } else {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 0);
                    }
                    BleClient.getInstance().sendCommand(content, String.valueOf(commands.get(commandIndex).address), false, 2);
                } else {//读取参数已经完成
                    EventBus.getDefault().post(new BusEvent<>(9));
                }
                break;
            case 8:
                // Runs buildCommandList with the pwdLevel current at that moment, 2 s later on the
                // handler's thread.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        buildCommandList(pwdLevel);
                    }
                }, 2000);
                break;
            case 10:
                // Pauses the sequence: event 5 ignores replies until event 11 arrives.
                waiting = true;
                break;
            case 11://继续
                waiting = false;
                // If every command has been answered there is nothing to resume. Otherwise the
                // current read is sent again, because any reply that came during the pause was
                // dropped.
                if (commandIndex > commands.size() - 1) {//没有命令了
                    return;
                } else {
                    int id = commands.get(commandIndex).address;
                    byte[] content = null;
                    if (id == 218 || id == 221 || id == 233 || id == 274) {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 3);
                    } else if (id == 209 || id == 226) {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 7);
                    } else {
                        content = BleCommands.buildCommand((byte) 4, id, commands.get(commandIndex).commandFlag, 0);
                    }
                    BleClient.getInstance().sendCommand(content, String.valueOf(commands.get(commandIndex).address), false, 2);
                }
                break;
        }
    }


    /**
     * Validates the raw reply, decodes it by data type with BleDataUtils.parseByModel and posts a
     * ParamItem to the handler; it never touches items directly. An empty reply, a failed
     * checksum, a different function code or an option index out of range produces no row.
     */
    private void handleReply(String msg, int address, String title, int dataType, boolean hasUnit, boolean hasSecondUnit, int unit, int secondUnit, String[] options, int divisor, boolean editable, boolean commandFlag, boolean showAsInteger, boolean signed) {
        if (TextUtils.isEmpty(msg)) return;
        // Logs the address, the reply, and the hex of the matching read command rebuilt with last
        // argument 0.
        Log.d("blueGetList", "cmd:" + address + "   Param:" + msg + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, address, commandFlag, 0)));

        if (BleDataUtils.verifyChecksum(msg)) {
            // With spaces removed, characters 2 and 3 are the second byte in hex. It must be "04",
            // the code passed as the first argument of buildCommand for every read here. Example:
            // "01 04 ..." passes and "01 03 ..." is only logged.
            if (msg.replace(" ", "").substring(2, 4).equals("04")) {
                String param = BleDataUtils.parseByModel(msg, dataType);

                ParamItem item = null;
                // Option rows store the option text rather than the number. Example: param "1" for
                // address 116 gives "m3", and an empty param gives a row with an empty value.
                if (options != null) {//选项中取出
                    if (TextUtils.isEmpty(param)) item = new ParamItem(title, "", hasUnit, hasSecondUnit, unit, secondUnit, address, options, divisor, editable, commandFlag, showAsInteger, signed, dataType);
                    else {
                        int index = Integer.parseInt(param);
                        // An index outside the array leaves item null, so that address gets no
                        // row.
                        item = index < options.length && index >= 0 ? new ParamItem(title, options[index], hasUnit, hasSecondUnit, unit, secondUnit, address, options, divisor, editable, commandFlag, showAsInteger, signed, dataType) : item;
                    }
                } else {
                    // Other rows keep the decoded string; divisor and showAsInteger apply only
                    // when the value is displayed or exported.
                    item = new ParamItem(title, param, hasUnit, hasSecondUnit, unit, secondUnit, address, options, divisor, editable, commandFlag, showAsInteger, signed, dataType);
                }
                if (item != null) {
                    // Handing the item to the handler keeps every change to items and the adapter
                    // on the handler's thread.
                    Message msg1 = handler.obtainMessage();
                    msg1.what = 1;
                    msg1.obj = item;
                    handler.sendMessage(msg1);
                }
            } else {
                Log.d("errorTest", address + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, address, commandFlag, 0)) + "   get:" + msg);
            }
        } else {//msg不是完整的协议包
            // A failed checksum is only logged, and the caller still advances commandIndex.
            Log.d("errorTest", address + "   msg:" + HexUtil.toHexString(BleCommands.buildCommand((byte) 0x04, address, commandFlag, 0)) + "   get:" + msg);
        }
    }

    @Override
    public void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled editor leaves the row unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCodeInput) {
                selectedItem.value = data.getExtras().getString("data");
                // Address 216 also stores the new value locally as the user password.
                if (selectedItem.command == 216) {
                    AppSettings.getInstance().setPassword(selectedItem.value);
                }
                adapter.notifyDataSetChanged();
            } else if (requestCode == requestCodeSelect) {
                int index = data.getExtras().getInt("data");
                // For address 205 the chosen index is also stored as the byte order setting, so
                // the saved value is a position among its four options.
                if (selectedItem.command == 205) {
                    AppSettings.getInstance().setByteOrder(index);
                }
                // Address 264, the factory reset (an option row), also resets the stored user
                // password to "0000" and the byte order to 1.
                if (selectedItem.command == 264) {
                    AppSettings.getInstance().setPassword("0000");
                    AppSettings.getInstance().setByteOrder(1);
                }
                // The row then shows the chosen option text. Example: index 2 on address 239 shows
                // "X9".
                selectedItem.value = selectedItem.options[index];
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Cleans up in order: pending handler work, then the cached socket and its streams, then the
     * watchdog timer.
     */
    @Override
    public void onDetach() {
        // A list build still waiting out its delay after unlocking is dropped with the screen.
        handler.removeCallbacksAndMessages(null);
        try {
            if (socket != null) {
                socket.close();
                socket.getInputStream().close();
                socket.getOutputStream().close();
            }
            if (timer != null) {
                // Cancelling stops further resends, and clearing the field turns the check above
                // into a no-op on a later call.
                timer.cancel();
                timer = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        super.onDetach();
    }

    /**
     * Maps the negative unit codes used in buildCommandList to display suffixes. Any other code
     * gives an empty string, including -4, which address 247 uses with hasUnit true.
     */
    private String unitOf(int unit) {
        switch (unit) {
            case -2:
                return "%";
            case -5:
                return "s";
            case -6:
                return "g/cm3";
            case -7:
                return "L/Pulse";
            case -8:
                return "m/s";
            case -11:
                return "kJ/(kg*℃)";
            case -12:
                return "kg/m3";
            case -13:
                return "℃";
            case -14:
                return "kWh/Pulse";
            default:
                return "";
        }
    }
}
