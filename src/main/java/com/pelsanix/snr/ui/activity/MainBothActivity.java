/*
 * Lists nearby devices so the user can pick one and open a details screen for it. A click on the
 * search button or text runs startSearch, a classic discovery whose receiver keeps devices whose
 * names contain "EMA"; a successful result for request code 9 runs scanBleDevices, a BLE scan
 * through BleManager that keeps names starting with "EM". Both fill deviceItems, which adapter
 * renders. Tapping a row makes it the single checked item and selectedItem, and the confirm button
 * puts that item in app.config before opening BluetoothDatilsActivity. Permissions are requested
 * in initData, and refusing them in the follow-up dialog finishes the activity.
 */
package com.pelsanix.snr.ui.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.CollectionUtils;
import util.ToastUtil;

import butterknife.BindView;

import com.clj.fastble.data.BleDevice;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import event.BusEvent;

import dialog.DialogBuilder;

import bluetooth.BleManager;

import callback.BleScanCallback;

import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.DeviceInfo;

public class MainBothActivity extends AppBaseActivity implements View.OnClickListener
{
    @BindView(R.id.btn_search_bluetooth)
    Button m_btnSearch;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.tv_done)
    TextView m_tvSearch;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.iv_more)
    ImageView m_ivMore;
    @BindView(R.id.tv_hint)
    TextView m_tvHint;
    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.relative)
    RelativeLayout mRelative;

    /**
     * Built in initData; shown by startSearch and by a successful BLE scan start, dismissed when
     * either search finishes.
     */
    private DialogBuilder searchDialog;
    /**
     * Null until the first startSearch; onDestroy touches the adapter only once it is set.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set once receivers are registered; a new search and onDestroy unregister only while this is
     * true.
     */
    private boolean searching = false;

    /**
     * The rows adapter renders; startSearch and scanBleDevices clear and refill it, and the row
     * click handler flips its checked flags.
     */
    List<DeviceInfo> deviceItems = new ArrayList<>();
    SlimAdapter adapter;
    /**
     * The row last tapped; startSearch resets it to null, and the confirm button refuses to
     * continue while it is null.
     */
    DeviceInfo selectedItem = null;

    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Used only for the log line.
                String bluetoothName = device.getName() + "|" + device.getAddress();
                Log.d("BluetoothName", bluetoothName);

                String name = device.getName();
                // Unnamed devices get the txt_no_name text, so they are kept only if that text
                // contains "EMA". Each address is listed once.
                if (TextUtils.isEmpty(name))
                {
                    name = getString(R.string.txt_no_name);
                }
                boolean listed = false;
                for (DeviceInfo item : deviceItems)
                {
                    // |= keeps listed true once any earlier item has the same address, even though
                    // the loop runs to the end.
                    listed |= item.address.equals(device.getAddress());
                }
                // Example: "EMA-01" is added the first time its address appears; "Phone", or a
                // second report of "EMA-01", is not.
                if (name.contains("EMA") && !listed)
                {
                    deviceItems.add(new DeviceInfo(false, device.getAddress(), name, device));
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
            {
                Log.d("Bluetooth", "搜索蓝牙设备");

                searchDialog.dismiss();
                // No matches hide the list layout mRelative and show the hint layout mLinear;
                // otherwise the list is shown and redrawn with the new rows.
                if (deviceItems.size() == 0)
                {
                    mRelative.setVisibility(View.GONE);
                    mLinear.setVisibility(View.VISIBLE);
                    ToastUtil.show(getApplicationContext(), getString(R.string.hint_no_bluetooth), Toast.LENGTH_LONG, false);
                }
                else
                {
                    mRelative.setVisibility(View.VISIBLE);
                    mLinear.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON)
            {
                // Reached only when this receiver was registered for state changes, which happens
                // when the adapter was off at the start of a search.
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    /**
     * Starts a classic discovery with an empty list. The adapter is looked up again on each
     * search, and the receiver is registered for found and finished broadcasts, plus state changes
     * if the adapter was off.
     */
    private void startSearch()
    {
        // The device checked in an earlier search goes with its list.
        deviceItems.clear();
        selectedItem = null;
        searchDialog.show();

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver of an earlier search is dropped, so each broadcast arrives once.
        if (searching)
        {
            unregisterReceiver(discoveryReceiver);
        }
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
        if (bluetoothAdapter.isDiscovering())
        {
            bluetoothAdapter.cancelDiscovery();
        }
        bluetoothAdapter.startDiscovery();
        // Set after registering, so the next startSearch and onDestroy know there is a
        // registration to remove.
        searching = true;
    }

    /**
     * RxPermissions emits a single Boolean that is true only when all five permissions are
     * granted.
     */
    private void askPermissions()
    {
        new RxPermissions(this).request(
                android.Manifest.permission.BLUETOOTH,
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
     * Not cancellable: refuse finishes the activity and agree requests the permissions again, so
     * the prompt repeats until one of them ends it.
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

    /**
     * Runs a BLE scan through the BleManager singleton and processes the results together in
     * onScanFinished, on the same list and views as the classic search. Called from
     * onActivityResult.
     */
    private void scanBleDevices()
    {
        BleManager.getInstance().scan(new BleScanCallback()
        {
            @Override
            public void onScanFinished(List<BleDevice> scanResultList)
            {
                // Dismisses a dialog only if it exists and is still showing.
                if (null != searchDialog && searchDialog.isShowing() == true)
                {
                    searchDialog.dismiss();
                }
                // A null or empty result leaves deviceItems untouched, so the size check below
                // sees whatever the list already held.
                if (CollectionUtils.isEmpty(scanResultList) == false)
                {
                    deviceItems.clear();

                    for (BleDevice item : scanResultList)
                    {
                        // A null name is skipped before startsWith could be called on it. "EM01"
                        // passes, while "XEM01" and "em01" do not, unlike the classic search,
                        // which looks for "EMA" anywhere in the name.
                        if (item.getName() == null || item.getName().startsWith("EM") == false)
                        {
                            continue;
                        }
                        deviceItems.add(new DeviceInfo(false, item.getMac(), item.getName(), item));
                    }
                }
                // As after a classic search: the hint layout with no matches, else the list.
                if (deviceItems.size() == 0)
                {
                    mRelative.setVisibility(View.GONE);
                    mLinear.setVisibility(View.VISIBLE);
                    ToastUtil.show(getApplicationContext(), getString(R.string.hint_no_bluetooth), Toast.LENGTH_LONG, false);
                }
                else
                {
                    mRelative.setVisibility(View.VISIBLE);
                    mLinear.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void onScanStarted(boolean success)
            {
                if (success == true)
                {
                    searchDialog.show();
                }
            }

            // Per-device callbacks do nothing; the list is built from the finished result alone.
            @Override
            public void onLeScan(BleDevice bleDevice)
            {

            }

            @Override
            public void onScanning(BleDevice bleDevice)
            {

            }
        });
    }

    /**
     * A grant needs nothing more here; searching waits for a click.
     */
    private void handlePermissionResult(Boolean granted) throws Exception
    {
        if (!granted)
        {
            showPermissionDialog();
        }
    }

    private void onRefuseClicked(DialogInterface dialog, int which)
    {
        exitApp();
    }

    private void onAgreeClicked(DialogInterface dialog, int which)
    {
        askPermissions();
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_main1;
    }

    @Override
    public void onEvent(BusEvent event)
    {
        super.onEvent(event);
        // Any other event code is left to the base class alone.
        if (event.getCode() == -2001)
        {
            recreate();
        }
    }

    @Override
    public void initData()
    {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        m_tvTitle.setText(R.string.txt_choose);
        m_tvSearch.setText(R.string.click_search);
        m_btnSure.setText(R.string.click_sure);
        m_btnSearch.setText(R.string.click_search);
        m_tvHint.setText(R.string.no_bluetoorh);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Built before askPermissions and before any click listener is attached, so searchDialog
        // exists before any search can show it.
        searchDialog = new DialogBuilder(getString(R.string.search_bluetooth), getString(R.string.searching), null, null, null, this, DialogBuilder.DialogStyle.Alert, null);

        adapter = SlimAdapter.create()
                .register(R.layout.item_bluetooth, new SlimInjector<DeviceInfo>()
                {
                    @Override
                    public void onInject(final DeviceInfo data, IViewInjector injector)
                    {
                        // The check mark follows the item's checked flag through the image's
                        // enabled state.
                        ImageView imageView = (ImageView) injector.findViewById(R.id.iv_checked);
                        if (data.checked == false)
                        {
                            imageView.setEnabled(false);
                        }
                        else
                        {
                            imageView.setEnabled(true);
                        }
                        injector.text(R.id.tv_name, data.name)
                                .text(R.id.tv_address, data.address)
                                .clicked(R.id.linear, new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Single selection: uncheck all, then check the tapped item
                                        for (int i = 0; i < deviceItems.size(); ++i)
                                        {
                                            deviceItems.get(i).checked = false;
                                        }
                                        data.checked = true;
                                        selectedItem = data;
                                        // Redraws every row, so the previously checked row loses
                                        // its mark.
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                    }
                }).attachTo(mRecyclerView);
        adapter.updateData(deviceItems);

        m_tvSearch.setOnClickListener(this);
        m_ivMore.setOnClickListener(this);
        m_btnSure.setOnClickListener(this);
        m_btnSearch.setOnClickListener(this);
        // Permissions are requested last, after the views and listeners are ready.
        askPermissions();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // A successful result for request code 9 starts the BLE scan; any other result is ignored
        // here.
        if (requestCode == 9)
        {
            if (resultCode == RESULT_OK)
            {
                ToastUtil.show(getApplicationContext(), getString(R.string.ble_open_success));
                scanBleDevices();
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            // The text and the button both start the classic search.
            case R.id.tv_done:
            case R.id.btn_search_bluetooth:
                startSearch();
                break;

            case R.id.btn_sure:
                if (selectedItem == null)
                {
                    ToastUtil.show(getApplicationContext(), getString(R.string.txt_not_choose));
                    return;
                }
                // The chosen DeviceInfo is placed in app.config before the details screen opens.
                app.config = selectedItem;
                openActivity(BluetoothDatilsActivity.class);
                break;

            case R.id.iv_more:
                openActivity(AboutActivity.class);
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        // Unregisters only if a search registered the receiver; an exception there is printed so
        // that super.onDestroy still runs.
        if (searching)
        {
            try
            {
                unregisterReceiver(discoveryReceiver);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        if (null != bluetoothAdapter)
        {
            bluetoothAdapter.enable();
            bluetoothAdapter.cancelDiscovery();
        }
        super.onDestroy();
    }
}
