/*
 * Looks up ParamListFragment's list, confirm button, container and password field by id when
 * created, and releases all four on unbind.
 */
package com.pelsanix.snr.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

/**
 * Binds ParamListFragment's four views in its inflated fragment_param_list view. A missing id
 * or a view of another type throws when the binding is created.
 */
public class ParamListFragment_ViewBinding implements Unbinder {
    private ParamListFragment target;

    @UiThread
    public ParamListFragment_ViewBinding(ParamListFragment target, View source) {
        // target is set first and doubles as the bound flag that unbind checks and clears.
        this.target = target;

        // The lookups run in this order; a failing one throws and leaves the later fields unset.
        target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
        target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_pwd_sure, "field 'm_btnSure'", Button.class);
        target.mLinear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'mLinear'", LinearLayout.class);
        target.m_etPwd = Utils.findRequiredViewAsType(source, R.id.edit_pwd, "field 'm_etPwd'", EditText.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ParamListFragment target = this.target;
        // A second unbind throws, because the target field doubles as the bound flag.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field bound above is nulled, so the fragment holds no view once unbound; a new
        // binding needs a line in both places.
        target.mRecyclerView = null;
        target.m_btnSure = null;
        target.mLinear = null;
        target.m_etPwd = null;
    }
}
