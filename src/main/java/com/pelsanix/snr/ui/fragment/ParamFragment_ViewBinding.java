/*
 * Connects ParamFragment's twenty-two view fields to the views of its layout by id, and
 * disconnects them again. The constructor runs the lookups in order, so the first missing or
 * mistyped view stops the binding and leaves the later fields unset. unbind nulls every field, so
 * the fragment keeps no view once it is unbound. After the container, scroll view, confirm button
 * and password field come nine pairs, each an edit_content_ view and a tv_dw_ view, named as they
 * stand.
 */
package com.pelsanix.snr.ui.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

/**
 * Binds ParamFragment's views in its inflated fragment_param view. A missing id or a view of
 * another type throws when the binding is created.
 */
public class ParamFragment_ViewBinding implements Unbinder {
    private ParamFragment target;

    @UiThread
    public ParamFragment_ViewBinding(ParamFragment target, View source) {
        // target is set first; unbind reads it as the flag that bindings exist.
        this.target = target;

        target.mLinear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'mLinear'", LinearLayout.class);
        target.mScrollView = Utils.findRequiredViewAsType(source, R.id.scrollView, "field 'mScrollView'", ScrollView.class);
        target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_pwd_sure, "field 'm_btnSure'", Button.class);
        target.m_etPwd = Utils.findRequiredViewAsType(source, R.id.edit_pwd, "field 'm_etPwd'", EditText.class);
        // Most edit_content_ views are bound as TextView and only qc, pl and lc as EditText. A
        // TextView check also accepts an EditText, because EditText extends TextView.
        target.m_editYY = Utils.findRequiredViewAsType(source, R.id.edit_content_y, "field 'm_editYY'", TextView.class);
        target.m_tvYY = Utils.findRequiredViewAsType(source, R.id.tv_dw_y, "field 'm_tvYY'", TextView.class);
        target.m_editLLDW = Utils.findRequiredViewAsType(source, R.id.edit_content_ld, "field 'm_editLLDW'", TextView.class);
        target.m_tvLLDW = Utils.findRequiredViewAsType(source, R.id.tv_dw_ld, "field 'm_tvLLDW'", TextView.class);
        target.m_editLLFX = Utils.findRequiredViewAsType(source, R.id.edit_content_fx, "field 'm_editLLFX'", TextView.class);
        target.m_tvLLFX = Utils.findRequiredViewAsType(source, R.id.tv_dw_fx, "field 'm_tvLLFX'", TextView.class);
        target.m_editFXYX = Utils.findRequiredViewAsType(source, R.id.edit_content_fy, "field 'm_editFXYX'", TextView.class);
        target.m_tvFXYX = Utils.findRequiredViewAsType(source, R.id.tv_dw_fy, "field 'm_tvFXYX'", TextView.class);
        // Declared as EditText, so the view with this id must be an EditText or a subclass, or the
        // binding throws.
        target.m_editXHQC = Utils.findRequiredViewAsType(source, R.id.edit_content_qc, "field 'm_editXHQC'", EditText.class);
        target.m_tvXHQC = Utils.findRequiredViewAsType(source, R.id.tv_dw_qc, "field 'm_tvXHQC'", TextView.class);
        target.m_editMCSC = Utils.findRequiredViewAsType(source, R.id.edit_content_mcs, "field 'm_editMCSC'", TextView.class);
        target.m_tvMCSC = Utils.findRequiredViewAsType(source, R.id.tv_dw_mcs, "field 'm_tvMCSC'", TextView.class);
        target.m_editMCKD = Utils.findRequiredViewAsType(source, R.id.edit_content_mckd, "field 'm_editMCKD'", TextView.class);
        target.m_tvMCKD = Utils.findRequiredViewAsType(source, R.id.tv_dw_mckd, "field 'm_tvMCKD'", TextView.class);
        target.m_editMCFW = Utils.findRequiredViewAsType(source, R.id.edit_content_pl, "field 'm_editMCFW'", EditText.class);
        target.m_tvMCFW = Utils.findRequiredViewAsType(source, R.id.tv_dw_pl, "field 'm_tvMCFW'", TextView.class);
        target.m_editLLLC = Utils.findRequiredViewAsType(source, R.id.edit_content_lc, "field 'm_editLLLC'", EditText.class);
        target.m_tvLLLC = Utils.findRequiredViewAsType(source, R.id.tv_dw_lc, "field 'm_tvLLLC'", TextView.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        ParamFragment target = this.target;
        // A second unbind throws, because the target field doubles as the bound flag.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Every field set in the constructor is nulled here. A field added to one list belongs in
        // the other too, or the fragment keeps a reference to a destroyed view.
        target.mLinear = null;
        target.mScrollView = null;
        target.m_btnSure = null;
        target.m_etPwd = null;
        target.m_editYY = null;
        target.m_tvYY = null;
        target.m_editLLDW = null;
        target.m_tvLLDW = null;
        target.m_editLLFX = null;
        target.m_tvLLFX = null;
        target.m_editFXYX = null;
        target.m_tvFXYX = null;
        target.m_editXHQC = null;
        target.m_tvXHQC = null;
        target.m_editMCSC = null;
        target.m_tvMCSC = null;
        target.m_editMCKD = null;
        target.m_tvMCKD = null;
        target.m_editMCFW = null;
        target.m_tvMCFW = null;
        target.m_editLLLC = null;
        target.m_tvLLLC = null;
    }
}
