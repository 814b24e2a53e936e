// Stand-in: a small working replacement of BluetoothKit (com.inuker.bluetooth:library), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package ble;

import com.inuker.bluetooth.library.search.SearchResult;

/**
 * Stand-in for BluetoothKit's search listener, written from this project's callers. Called by
 * com.inuker.bluetooth.library.BluetoothClient on the main thread.
 */
public interface SearchListener {
    void onSearchStarted();

    /** Each device once per search, the first time any step finds it. */
    void onDeviceFounded(SearchResult device);

    /** Every step of the request has run. */
    void onSearchStopped();

    /** A newer search replaced this one before it finished. */
    void onSearchCanceled();
}
