/*
 * Finds nearby Bluetooth devices through app.bluetoothClient with a staged SearchRequest and
 * stores each result as a BeaconDevice built from its scan record. initData sets the labels,
 * attaches the list adapter to devices and requests permissions, with the same retry-or-close
 * dialog on refusal. A search clears the list and shows a loading dialog; results are appended as
 * they arrive, and the list panel is shown and redrawn when the search stops. The tapped entry is
 * kept in selectedDevice and passed on through app.config.
 */
package com.pelsanix.snr.ui.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import event.BusEvent;

import util.ToastUtil;

import beacon.BeaconParser;

import ble.SearchListener;

import butterknife.BindView;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.tbruyelle.rxpermissions2.RxPermissions;

import dialog.DialogBuilder;

import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.BeaconDevice;

public class BlueMainNewActivity extends AppBaseActivity implements View.OnClickListener {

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

    private DialogBuilder loadingDialog;
    private boolean isSearching = false;


    SlimAdapter slimAdapter;
    /**
     * Filled by the search callbacks and emptied at each new search; the adapter draws from it.
     */
    List<BeaconDevice> devices = new ArrayList<>();
    /**
     * Null until a row is tapped and reset by each search; the confirm button checks it.
     */
    BeaconDevice selectedDevice = null;

    @Override
    public void onEvent(BusEvent event) {
        super.onEvent(event);
        event.getCode();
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
                .register(R.layout.item_bluetooth, new SlimInjector<BeaconDevice>() {
                    @Override
                    public void onInject(final BeaconDevice device, IViewInjector injector) {

                        // Recycled rows need the marker state set in both branches, or a reused
                        // row could keep the previous entry's state.
                        final ImageView imageView = injector.findViewById(R.id.iv_checked);
                        if (device.checked) {
                            imageView.setEnabled(true);
                        } else {
                            imageView.setEnabled(false);
                        }
                        injector.text(R.id.tv_name, device.name).text(R.id.tv_address, device.address).clicked(R.id.linear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Single selection: all entries are unchecked before the tapped
                                // one is marked, and the full redraw leaves one marker showing.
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

    private void showPermissionDialog() {
        // Cannot be dismissed without a choice: agree requests again, refuse closes the activity.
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


    private void startSearch() {
        // Results from an earlier search, and the device checked among them, are dropped before
        // each new one.
        devices.clear();
        selectedDevice = null;
        loadingDialog.show();


        // The phases run in the order built: a Bluetooth LE scan, a classic scan, then a second LE
        // scan, and the stop callback comes after the last.
        SearchRequest request = new SearchRequest.Builder()
                .searchBluetoothLeDevice(3000, 3)
                .searchBluetoothClassicDevice(5000)
                .searchBluetoothLeDevice(2000)
                .build();

        app.bluetoothClient.search(request, new SearchListener() {
            @Override
            public void onDeviceFounded(SearchResult device) {

                // Each result's scan record is parsed into beacon data before the entry is stored.
                BeaconParser beacon = new BeaconParser(device.scanRecord);

                // Every reported result is appended as an unchecked entry; nothing here filters by
                // name or address.
                devices.add(new BeaconDevice(false, beacon, device.getName(), device.getAddress()));

                logger.LogUtil.d(String.format("beacon for %s\n%s", device.getAddress(), beacon.toString()));
            }

            @Override
            public void onSearchStarted() {
            }

            @Override
            public void onSearchStopped() {
                // An empty result still shows the list panel here; the no-device panel is never
                // switched on.
                loadingDialog.dismiss();
                mRelative.setVisibility(View.VISIBLE);
                mLinear.setVisibility(View.GONE);
                slimAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSearchCanceled() {
            }
        });

    }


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
                startSearch();
                break;

            case R.id.btn_search_bluetooth:
                startSearch();
                break;

            case R.id.btn_sure:

                // Same selection rule as the classic picker, but the choice is handed over through
                // app.config.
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
        super.onDestroy();
    }
}
