/*
 * Binds the five views the details screen uses: the two tab buttons, the pager, the title and the
 * done text view. Each is looked up by id under source and checked by type, and the lookup throws
 * with the field's name when one is missing. unbind nulls those fields and the target, and a
 * second call throws instead of clearing again.
 */
package com.pelsanix.snr.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BluetoothDatilsActivity_ViewBinding implements Unbinder {
    private BluetoothDatilsActivity target;

    @UiThread
    public BluetoothDatilsActivity_ViewBinding(BluetoothDatilsActivity target, View source) {
        this.target = target;

        target.m_btnLook = Utils.findRequiredViewAsType(source, R.id.btn_look, "field 'm_btnLook'", Button.class);
        target.m_btnParam = Utils.findRequiredViewAsType(source, R.id.btn_param, "field 'm_btnParam'", Button.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);
        target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
        target.m_tvDone = Utils.findRequiredViewAsType(source, R.id.tv_done, "field 'm_tvDone'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BluetoothDatilsActivity target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        // Dropping the reference first makes any later unbind call fail fast on the null check
        // above.
        this.target = null;

        target.m_btnLook = null;
        target.m_btnParam = null;
        target.mViewPager = null;
        target.m_tvTitle = null;
        target.m_tvDone = null;
    }
}
