// Stand-in: a small working replacement of codbking's wheel widget (com.codbking.widget), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package com.codbking.widget.adapters;

/**
 * Stand-in for the wheel widget's adapter (codbking), written from this project's callers: the
 * items a WheelView shows; app.wheel.ViewRecycler reads their count.
 */
public interface WheelViewAdapter {
    int getItemsCount();
}
