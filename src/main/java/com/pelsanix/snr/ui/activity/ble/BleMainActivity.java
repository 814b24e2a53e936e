/*
 * Lets the user scan for BLE devices and pick one to open in BleDatilsNewActivity. initData sets
 * up the list adapter and BleManager, then requests permissions; a denial opens a dialog that
 * either asks again or closes the screen. Search checks BLE support and the adapter state, asks
 * the system to enable Bluetooth when needed, and then scans, keeping only devices whose name
 * starts with EM. Tapping a row makes it the single checked pick, and confirm stores it in
 * app.config before opening the details screen.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import event.BusEvent;

import util.CollectionUtils;
import util.ToastUtil;

import butterknife.BindView;

import com.clj.fastble.data.BleDevice;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr.ui.activity.AboutActivity;
import com.pelsanix.snr1.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dialog.DialogBuilder;

import bluetooth.BleManager;

import callback.BleScanCallback;

import app.ble.BleCommands;
import app.ble.Crc16;

import model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

public class BleMainActivity extends AppBaseActivity implements View.OnClickListener {

    @BindView(R.id.iv_more)
    ImageView m_ivMore;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.btn_search_bluetooth)
    Button m_btnSearch;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.tv_done)
    TextView m_tvSearch;
    @BindView(R.id.tv_hint)
    TextView m_tvHint;

    @BindView(R.id.linear)
    LinearLayout mLinear;
    @BindView(R.id.relative)
    RelativeLayout mRelative;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    private DialogBuilder searchDialog;
    /**
     * Rebuilt only by a scan that returns results; row clicks clear checked on every entry before
     * marking one.
     */
    List<DeviceInfo> devices = new ArrayList<>();
    /**
     * Null before any tap and after each scan that returns results; confirm refuses to go on while
     * it is null.
     */
    DeviceInfo selectedDevice = null;

    SlimAdapter adapter;

    @Override
    public int getLayoutId() {
        return R.layout.activity_main1;
    }

    @Override
    public void onEvent(BusEvent bus) {
        // No code is handled here beyond what the base class does.
        super.onEvent(bus);

        switch(bus.getCode()) {

        }
    }

    @Override
    public void initData() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        m_tvTitle.setText(getString(R.string.txt_choose) + " BLE");
        m_tvSearch.setText(R.string.click_search);
        m_btnSure.setText(R.string.click_sure);
        m_btnSearch.setText(R.string.click_search);
        m_tvHint.setText(R.string.no_bluetoorh);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        searchDialog = new DialogBuilder(getString(R.string.search_bluetooth), getString(R.string.searching), null, null, null, this, DialogBuilder.DialogStyle.Alert, null);

        byte[] bytes = {0x01, 0x04, 0x00, (byte) 0xc9, 0x00, 0x01};
        Log.d("dadada", BleCommands.intToHexString(Crc16.compute(bytes)) + "    "+Crc16.compute(bytes));

        adapter = SlimAdapter.create().register(R.layout.item_bluetooth, new SlimInjector<DeviceInfo>() {
            @Override
            public void onInject(DeviceInfo data, IViewInjector injector) {

                ImageView imageView = injector.findViewById(R.id.iv_checked);

                // The checkmark's enabled state mirrors data.checked.
                if (data.checked) {
                    imageView.setEnabled(true);
                } else {
                    imageView.setEnabled(false);
                }
                // Clearing checked on all devices before marking this one keeps at most one row
                // checked, and notifyDataSetChanged then redraws every checkmark.
                injector.text(R.id.tv_name, data.name).text(R.id.tv_address, data.address).clicked(R.id.linear, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < devices.size(); i++) {
                            devices.get(i).checked = false;
                        }
                        selectedDevice = data;
                        selectedDevice.checked = true;
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).attachTo(mRecyclerView).updateData(devices);

        m_tvSearch.setOnClickListener(this);
        m_ivMore.setOnClickListener(this);
        m_btnSure.setOnClickListener(this);
        m_btnSearch.setOnClickListener(this);

        // BleManager is initialised here and destroyed in this screen's onDestroy;
        // BleDatilsNewActivity uses the same instance for its connection.
        BleManager.getInstance().init(getApplication());
        BleManager.getInstance().enableLog(true)
                .setReConnectCount(1, 5000)
                .setOperateTimeout(5000);

        requestPermissions();
    }

    /**
     * Asks for all five permissions in one request; the subscriber gets a single Boolean, which is
     * true only when every permission was granted.
     */
    private void requestPermissions() {
        RxPermissions rxPermissions = new RxPermissions(this);

        rxPermissions.request(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION).subscribe(this::onPermissionResult
        );
    }

    /**
     * A refusal shows a dialog that cannot be cancelled. Agree calls requestPermissions again, so
     * the prompt repeats until every permission is granted or the user refuses and the screen
     * closes.
     */
    private void onPermissionResult(Boolean granted) throws Exception {
        if(!granted) {
            showPermissionDialog();
        }
    }

    private void showPermissionDialog() {
        new AlertDialog.Builder(this).setCancelable(false).setTitle(getString(R.string.dialog_title_tip))
            .setMessage(getString(R.string.app_grant_permissions))
            .setNegativeButton(R.string.refuse, this::onPermissionRefused)
            .setPositiveButton(R.string.agree, this::onPermissionAgreed)
            .create()
            .show();
    }

    private void finishActivity() {
        finish();
    }

    private void onPermissionRefused(DialogInterface dialog, int which) {
        finishActivity();
    }

    private void onPermissionAgreed(DialogInterface dialog, int which) {
        requestPermissions();
    }

    /**
     * Without BLE support only a toast appears and no scan starts. With Bluetooth off, the system
     * enable request uses request code 9, which onActivityResult matches.
     */
    private void ensureBluetoothEnabled() {
        if (!BleManager.getInstance().isSupportBle()) {
            ToastUtil.show(getApplicationContext(), getString(R.string.not_support_ble));
            return;
        }

        if (BleManager.getInstance().isBlueEnable()) {
            startScan();
        } else {
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 9);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The scan starts only when the user enabled Bluetooth; cancelling leaves the screen idle
        // until search is pressed again.
        if (requestCode == 9) {
            if (resultCode == RESULT_OK) {
                ToastUtil.show(getApplicationContext(), getString(R.string.ble_open_success));

                startScan();
            }
        }
    }

    private void startScan() {
        BleManager.getInstance().scan(new BleScanCallback() {
            @Override
            public void onScanning(BleDevice bleDevice) {

            }

            @Override
            public void onScanStarted(boolean success) {
                // The searching dialog appears only when the scan really started, and
                // onScanFinished dismisses it.
                if (success) {
                    searchDialog.show();
                }
            }

            @Override
            public void onLeScan(BleDevice bleDevice) {

            }

            @Override
            public void onScanFinished(List<BleDevice> scanResultList) {
                if (searchDialog != null && searchDialog.isShowing()) {
                    searchDialog.dismiss();
                }
                // An empty result keeps the previous list and pick; devices is rebuilt, and the
                // pick dropped, only when the scan found something.
                if (!CollectionUtils.isEmpty(scanResultList)) {
                    devices.clear();
                    selectedDevice = null;
                    for (BleDevice device : scanResultList) {
                        // Devices with no name, or with a name not starting with EM, are dropped;
                        // for example, names EM01 and XY02 give one row.
                        if (device.getName() != null && device.getName().startsWith("EM")) {
                            devices.add(new DeviceInfo(false, device.getMac(), device.getName(), device));
                        }
                    }
                }

                // An empty list after filtering shows the empty hint, even when the scan found
                // devices with other names.
                if (devices.size() == 0) {
                    mRelative.setVisibility(View.GONE);
                    mLinear.setVisibility(View.VISIBLE);
                    ToastUtil.show(getApplicationContext(), getString(R.string.hint_no_bluetooth), Toast.LENGTH_LONG, false);
                } else {
                    mRelative.setVisibility(View.VISIBLE);
                    mLinear.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The title-bar search text and the search button share this path.
            case R.id.tv_done:
            case R.id.btn_search_bluetooth:
                ensureBluetoothEnabled();
                break;
            case R.id.iv_more:
                openActivity(AboutActivity.class);
                break;
            case R.id.btn_sure:
                if (selectedDevice == null) {
                    ToastUtil.show(getApplicationContext(), getString(R.string.txt_not_choose));
                    return;
                }

                // BleDatilsNewActivity reads app.config in its initData to pick the device it
                // connects to.
                app.config = selectedDevice;

                // The scan is stopped before the details screen opens. If BleManager already
                // reports the device connected, nothing opens and no message is shown.
                if (!BleManager.getInstance().isConnected(selectedDevice.bleDevice)) {
                    BleManager.getInstance().cancelScan();
                    openActivity(BleDatilsNewActivity.class);
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        // Tears down the BleManager set up in initData.
        BleManager.getInstance().destroy();
        super.onDestroy();
    }
}
