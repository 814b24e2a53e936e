/*
 * Lets the user find nearby Bluetooth devices with the platform's classic discovery, pick one from
 * a list and open the details screen with it. initData sets the labels, builds the list adapter
 * over devices and asks for permissions; on refusal a dialog either asks again or closes the
 * screen. A search clears the list, shows a loading dialog, turns the adapter on if needed and
 * registers one receiver for found-device, discovery-finished and adapter-state broadcasts. Found
 * devices collect in devices without redrawing, and the list or a no-device panel appears only
 * when discovery finishes. The checked entry is kept in selectedDevice and passed on through
 * app.config.
 */
package com.pelsanix.snr.ui.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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

import event.BusEvent;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.DeviceInfo;

public class BlueMainActivity extends AppBaseActivity implements View.OnClickListener {

    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.relative)
    RelativeLayout mRelative;
    @BindView(R.id.btn_search_bluetooth)
    Button m_btnSearch;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.iv_more)
    ImageView m_ivMore;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.tv_hint)
    TextView m_tvHint;
    @BindView(R.id.tv_done)
    TextView m_tvSearch;

    /**
     * Shown when a search starts and dismissed by the discovery-finished broadcast.
     */
    private DialogBuilder loadingDialog;
    /**
     * Set once discovery has started. A new search and onDestroy use it to decide whether the
     * receiver needs unregistering.
     */
    private boolean isSearching = false;


    SlimAdapter slimAdapter;
    /**
     * Rows the adapter draws; the receiver appends to it and each new search empties it.
     */
    List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Entry the user last tapped. It is null until a row is tapped and reset by each new search,
     * and the confirm button checks it.
     */
    DeviceInfo selectedDevice = null;
    /**
     * Fetched at the start of each search, so it stays null until the first one; onDestroy checks
     * for that.
     */
    private BluetoothAdapter bluetoothAdapter;

    @Override
    public void onEvent(BusEvent event) {
        super.onEvent(event);
        // Code -2001 rebuilds the activity; other codes get only the base class handling.
        if (event.getCode() == -2001) {
            recreate();
        }
    }

    @Override
    public void initData() {

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_tvTitle.setText(R.string.txt_choose);
        m_tvSearch.setText(R.string.click_search);
        m_btnSure.setText(R.string.click_sure);
        m_btnSearch.setText(R.string.click_search);
        m_tvHint.setText(R.string.no_bluetoorh);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        loadingDialog = new DialogBuilder(getString(R.string.search_bluetooth), getString(R.string.searching), null, null, null, this, DialogBuilder.DialogStyle.Alert, null);

        slimAdapter = SlimAdapter.create()
                .register(R.layout.item_bluetooth, new SlimInjector<DeviceInfo>() {
                    @Override
                    public void onInject(final DeviceInfo device, IViewInjector injector) {

                        // Rows are recycled, so the marker's enabled state is set in both
                        // branches; otherwise a reused row could keep the state of the entry it
                        // showed before.
                        final ImageView imageView = injector.findViewById(R.id.iv_checked);
                        if (device.checked) {
                            imageView.setEnabled(true);
                        } else {
                            imageView.setEnabled(false);
                        }
                        injector.text(R.id.tv_name, device.name).text(R.id.tv_address, device.address).clicked(R.id.linear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Single selection: every entry is unchecked before the tapped one
                                // is marked, then the whole list is redrawn so only one marker
                                // shows.
                                for (int i = 0; i < devices.size(); i++) {
                                    devices.get(i).checked = false;
                                }

                                selectedDevice = device;
                                selectedDevice.checked = true;

                                slimAdapter.notifyDataSetChanged();


                            }
                        });

                    }
                }).attachTo(mRecyclerView);

        slimAdapter.updateData(devices);

        m_tvSearch.setOnClickListener(this);
        m_ivMore.setOnClickListener(this);
        m_btnSure.setOnClickListener(this);
        m_btnSearch.setOnClickListener(this);

        requestPermissions();

    }

    private void requestPermissions() {
        // RxPermissions emits one combined result, true only when all five permissions are
        // granted.
        new RxPermissions(this).request(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        ).subscribe(this::onPermissionResult);
    }

    private void onPermissionResult(Boolean granted) throws Exception {
        if (!granted) {
            showPermissionDialog();
        }
    }

    /**
     * The dialog cannot be dismissed without a choice: agree requests again and can lead back
     * here, refuse closes the activity.
     */
    private void showPermissionDialog() {
        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setTitle(getString(R.string.dialog_title_tip))
                .setMessage(getString(R.string.app_grant_permissions))
                .setNegativeButton(R.string.refuse, this::onPermissionRefused)
                .setPositiveButton(R.string.agree, this::onPermissionAccepted)
                .create()
                .show();
    }

    private void onPermissionRefused(DialogInterface dialog, int which) {
        exitActivity();
    }

    private void onPermissionAccepted(DialogInterface dialog, int which) {
        requestPermissions();
    }

    private void exitActivity() {
        finish();
    }


    private void startDiscovery() {
        // Results from an earlier search, and the device checked among them, are dropped before
        // the new one starts.
        devices.clear();
        selectedDevice = null;
        loadingDialog.show();
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The receiver of an earlier search is dropped, so each broadcast arrives once.
        if (isSearching) {
            unregisterReceiver(discoveryReceiver);
        }
        if (!bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.enable();
            // Turning on takes a while and discovery fails until then, so it starts again once
            // the adapter reports STATE_ON.
            registerReceiver(discoveryReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        }

        IntentFilter deviceFoundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        // The same receiver handles the found-device, discovery-finished and state broadcasts.
        registerReceiver(discoveryReceiver, deviceFoundFilter);

        IntentFilter discoveryFinishedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(discoveryReceiver, discoveryFinishedFilter);

        // A discovery still running from before is stopped so that the call below starts a fresh
        // one.
        if (bluetoothAdapter.isDiscovering()) {
            bluetoothAdapter.cancelDiscovery();
        }

        //启动搜索
        bluetoothAdapter.startDiscovery();
        isSearching = true;
    }

    /**
     * Registered once per filter in startDiscovery; the action checks below route each of the
     * three broadcasts.
     */
    private BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

                Log.d("BluetoothName", device.getName() + "|" + device.getAddress());

                String name = device.getName();
                // Unnamed devices get a placeholder label, which then goes through the same name
                // filter below.
                if (TextUtils.isEmpty(name)) {
                    name = getString(R.string.txt_no_name);
                }


                // Only names containing "EMA" are kept, each address once. The list view is not
                // refreshed until discovery finishes.
                boolean listed = false;
                for (DeviceInfo info : devices) {
                    // The loop does not stop at the first match; |= keeps listed true once any
                    // stored address equals this one, e.g. a device reported twice in one
                    // discovery is added on its first report only.
                    listed |= info.address.equals(device.getAddress());
                }
                if (name.contains("EMA") && !listed) {
                    devices.add(new DeviceInfo(false, device.getAddress(), name, device));
                }

            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Log.d("Bluetooth", "搜索蓝牙设备");
                loadingDialog.dismiss();

                // No results swap the list panel for the no-device panel; otherwise the list panel
                // shows and is redrawn with everything gathered.
                if (devices.size() == 0) {
                    //没有搜到蓝牙
                    mRelative.setVisibility(View.GONE);
                    mLinear.setVisibility(View.VISIBLE);

                    ToastUtil.show(getApplicationContext(), getString(R.string.hint_no_bluetooth), Toast.LENGTH_LONG, false);
                } else {
                    mRelative.setVisibility(View.VISIBLE);
                    mLinear.setVisibility(View.GONE);
                    slimAdapter.notifyDataSetChanged();

                }


            } else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)
                    && intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1) == BluetoothAdapter.STATE_ON) {
                // Reached after startDiscovery found the adapter off and listened for state
                // changes; other state values, such as turning on, are ignored.
                bluetoothAdapter.startDiscovery();
            }
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.activity_main1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_more:
                openActivityAndFinish(AboutActivity.class);
                break;
            // The text button and the search button both start the same search.
            case R.id.tv_done:
                startDiscovery();
                break;

            case R.id.btn_search_bluetooth:
                startDiscovery();
                break;

            case R.id.btn_sure:

                // Continuing requires a checked device. It is handed over through
                // app.config, which must be set before the details screen opens.
                if (selectedDevice == null) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.txt_not_choose));
                    return;
                }

                app.config = selectedDevice;

                openActivity(BluetoothDatilsActivity.class);

                break;
        }
    }

    @Override
    protected void onDestroy() {
        // The call is wrapped so an exception while unregistering cannot keep super.onDestroy from
        // running.
        if (isSearching) {
            try {
                unregisterReceiver(discoveryReceiver);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Null means no search ever ran.
        if (bluetoothAdapter != null) {
            bluetoothAdapter.enable();
            bluetoothAdapter.cancelDiscovery();
        }

        super.onDestroy();
    }
}
