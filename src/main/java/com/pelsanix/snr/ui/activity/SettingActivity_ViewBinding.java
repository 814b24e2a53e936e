/*
 * Binds SettingActivity's two password fields, confirm button and title text from the inflated
 * layout, and each lookup fails if its view is missing or has another type. unbind nulls all four
 * fields and throws if the bindings were already cleared.
 */
package com.pelsanix.snr.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class SettingActivity_ViewBinding implements Unbinder {
  private SettingActivity target;

  @UiThread
  public SettingActivity_ViewBinding(SettingActivity target, View source) {
    this.target = target;

    // The quoted field name goes into the exception message when the view is absent or of another
    // type.
    target.m_etPwd = Utils.findRequiredViewAsType(source, R.id.edit_pwd, "field 'm_etPwd'", EditText.class);
    target.m_etNewPwd = Utils.findRequiredViewAsType(source, R.id.edit_new_pwd, "field 'm_etNewPwd'", EditText.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    SettingActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_etPwd = null;
    target.m_etNewPwd = null;
    target.m_btnSure = null;
    target.m_tvTitle = null;
  }
}
