// Stand-in: a small working replacement of RxPermissions (com.github.tbruyelle:rxpermissions,
// rxpermissions2), which no registry this project reaches serves; written from this project's
// callers, only the members they use.
package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.util.SparseArray;

/**
 * Part of the RxPermissions stand-in: a fragment without a view that asks the system for
 * permissions and hands each answer to the listener of its request.
 */
public class RxPermissionsFragment extends Fragment {
    interface ResultListener {
        void onResult(boolean granted);
    }

    private final SparseArray<ResultListener> listeners = new SparseArray<>();
    private int nextRequestCode = 1;

    void request(String[] permissions, ResultListener listener) {
        // Fragment request codes must fit in 16 bits.
        int requestCode = nextRequestCode;
        // Codes run 1 to 65535, then 65535 % 0xFFFF + 1 wraps back to 1; the library's fragment
        // uses one fixed code and matches answers by permission.
        nextRequestCode = nextRequestCode % 0xFFFF + 1;
        listeners.put(requestCode, listener);
        requestPermissions(permissions, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        ResultListener listener = listeners.get(requestCode);
        if (listener == null) {
            return;
        }
        listeners.remove(requestCode);
        // An interrupted request comes back with no results, which counts as refused.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        listener.onResult(granted);
    }
}
