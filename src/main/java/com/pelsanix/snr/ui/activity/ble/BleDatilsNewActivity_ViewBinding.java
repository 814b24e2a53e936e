/*
 * Binds the six views of BleDatilsNewActivity by id in the constructor and clears them in unbind.
 * Each lookup fails when its view is missing or has another type, and unbind can run once: target
 * is nulled, so a second call throws.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BleDatilsNewActivity_ViewBinding implements Unbinder {
    private BleDatilsNewActivity target;

    @UiThread
    public BleDatilsNewActivity_ViewBinding(BleDatilsNewActivity target, View source) {
        this.target = target;

        // The field description string is used only in the error raised when the view is missing
        // or of the wrong type.
        target.m_btnLook = Utils.findRequiredViewAsType(source, R.id.btn_look, "field 'm_btnLook'", Button.class);
        target.m_btnParam = Utils.findRequiredViewAsType(source, R.id.btn_param, "field 'm_btnParam'", Button.class);
        target.mViewPager = Utils.findRequiredViewAsType(source, R.id.viewpager, "field 'mViewPager'", ViewPager.class);

        target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
        target.m_tvDone = Utils.findRequiredViewAsType(source, R.id.tv_done, "field 'm_tvDone'", TextView.class);
        target.m_tvRefresh = Utils.findRequiredViewAsType(source, R.id.tv_refresh, "field 'm_tvRefresh'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        BleDatilsNewActivity target = this.target;
        // target doubles as the bound flag; null means unbind has already run.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.m_btnLook = null;
        target.m_btnParam = null;
        target.mViewPager = null;

        target.m_tvTitle = null;
        target.m_tvDone = null;
        target.m_tvRefresh = null;
    }
}
