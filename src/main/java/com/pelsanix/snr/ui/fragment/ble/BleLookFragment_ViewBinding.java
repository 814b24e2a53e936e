/*
 * Connects BleLookFragment's one list field to its layout view by id and clears it on unbind, so
 * the fragment keeps no view afterwards.
 */
package com.pelsanix.snr.ui.fragment.ble;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

/**
 * Binds BleLookFragment's list in its inflated fragment_look view. A missing id or a view of
 * another type throws when the binding is created.
 */
public class BleLookFragment_ViewBinding implements Unbinder {
    private BleLookFragment target;

    @UiThread
    public BleLookFragment_ViewBinding(BleLookFragment target, View source) {
        // target is stored first; unbind treats a null target as already cleared.
        this.target = target;

        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BleLookFragment target = this.target;
        // A second unbind throws, because the target field doubles as the bound flag.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Nulling the field drops the fragment's reference to the destroyed list view.
        target.mRecyclerView = null;
    }
}
