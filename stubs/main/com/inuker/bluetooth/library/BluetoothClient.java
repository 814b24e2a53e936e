// Stand-in: a small working replacement of BluetoothKit (com.inuker.bluetooth:library), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package com.inuker.bluetooth.library;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.inuker.bluetooth.library.search.SearchRequest;
import com.inuker.bluetooth.library.search.SearchResult;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ble.SearchListener;

/**
 * Stand-in for BluetoothKit's BluetoothClient, written from this project's callers: runs a
 * SearchRequest's steps one after another, classic discovery (startDiscovery with the ACTION_FOUND
 * broadcasts) or LE scans (BluetoothLeScanner), and reports each device found once. Call it and
 * get its callbacks on the main thread.
 */
public class BluetoothClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Search currentSearch;

    public BluetoothClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Starts a search; a search still running is cancelled first (its listener gets
     * onSearchCanceled). A step that cannot start, e.g. with Bluetooth off, is skipped.
     */
    public void search(SearchRequest request, SearchListener listener) {
        if (currentSearch != null) {
            currentSearch.cancel();
        }
        // Takes the project's ble.SearchListener, where BluetoothKit's BluetoothClient.search
        // takes the library's SearchResponse.
        currentSearch = new Search(request.getSteps(), listener);
        currentSearch.start();
    }

    /** One running search. */
    private class Search {
        private final LinkedList<SearchRequest.Step> steps;
        private final SearchListener listener;
        /** Addresses already reported. */
        private final Set<String> found = new HashSet<>();
        private SearchRequest.Step step;
        private BluetoothAdapter adapter;
        private BluetoothLeScanner scanner;

        private final Runnable endStep = new Runnable() {
            @Override
            public void run() {
                stopStep();
                nextStep();
            }
        };

        private final ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                onLeResult(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    onLeResult(result);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                final SearchRequest.Step failed = step;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ends the failed scan's step now, unless that step is already over.
                        if (failed != null && step == failed) {
                            endStep.run();
                        }
                    }
                });
            }
        };

        private final BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device != null) {
                        report(device, new byte[0]);
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()) && step != null) {
                    // Discovery ended before the step's time: go on with the next step now.
                    handler.removeCallbacks(endStep);
                    endStep.run();
                }
            }
        };

        Search(List<SearchRequest.Step> steps, SearchListener listener) {
            this.steps = new LinkedList<>(steps);
            this.listener = listener;
        }

        void start() {
            listener.onSearchStarted();
            nextStep();
        }

        private void nextStep() {
            while ((step = steps.poll()) != null) {
                if (startStep()) {
                    handler.postDelayed(endStep, step.duration);
                    return;
                }
            }
            if (currentSearch == this) {
                currentSearch = null;
            }
            listener.onSearchStopped();
        }

        private boolean startStep() {
            adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter == null || !adapter.isEnabled()) {
                return false;
            }
            if (step.type == SearchRequest.TYPE_BLE) {
                scanner = adapter.getBluetoothLeScanner();
                if (scanner == null) {
                    return false;
                }
                ScanSettings settings = new ScanSettings.Builder()
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                scanner.startScan(null, settings, scanCallback);
                return true;
            }
            IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            context.registerReceiver(receiver, filter);
            if (!adapter.startDiscovery()) {
                context.unregisterReceiver(receiver);
                return false;
            }
            return true;
        }

        private void stopStep() {
            if (step == null) {
                return;
            }
            handler.removeCallbacks(endStep);
            if (step.type == SearchRequest.TYPE_BLE) {
                try {
                    scanner.stopScan(scanCallback);
                } catch (IllegalStateException e) {
                    // Bluetooth was turned off during the scan; the scan has ended anyway.
                }
                scanner = null;
            } else {
                context.unregisterReceiver(receiver);
                adapter.cancelDiscovery();
            }
            step = null;
        }

        void cancel() {
            stopStep();
            steps.clear();
            listener.onSearchCanceled();
        }

        private void onLeResult(ScanResult result) {
            byte[] record = result.getScanRecord() != null ? result.getScanRecord().getBytes() : new byte[0];
            report(result.getDevice(), record);
        }

        private void report(BluetoothDevice device, byte[] scanRecord) {
            if (step == null || !found.add(device.getAddress())) {
                return;
            }
            listener.onDeviceFounded(new SearchResult(device, scanRecord));
        }
    }
}
