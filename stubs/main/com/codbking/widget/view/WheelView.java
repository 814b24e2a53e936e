// Stand-in: a small working replacement of codbking's wheel widget (com.codbking.widget), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package com.codbking.widget.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.codbking.widget.adapters.WheelViewAdapter;

/**
 * Stand-in for codbking's WheelView, written from this project's callers: only what
 * app.wheel.ViewRecycler reads, the wheel's adapter and whether the wheel is cyclic (item indexes
 * wrap around).
 */
public class WheelView extends View {
    private WheelViewAdapter viewAdapter;
    private boolean cyclic = false;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    public void setViewAdapter(WheelViewAdapter viewAdapter) {
        // Only stores the adapter; codbking's WheelView also observes the adapter's data and
        // redraws the wheel.
        this.viewAdapter = viewAdapter;
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
    }
}
