/*
 * Binds BleTypeActivity's title, confirm button and two radio buttons by id from the given root
 * view, and nulls those four fields on unbind so the activity keeps no view references.
 */
package com.pelsanix.snr.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BleTypeActivity_ViewBinding implements Unbinder {
  private BleTypeActivity target;

  @UiThread
  public BleTypeActivity_ViewBinding(BleTypeActivity target, View source) {
    this.target = target;

    // Lookups throw during construction if a view is absent or not of the named class, so after
    // binding none of these fields is null.
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
    target.m_rbBleTradition = Utils.findRequiredViewAsType(source, R.id.rb_ble_tradition, "field 'm_rbBleTradition'", RadioButton.class);
    target.m_rbBle40 = Utils.findRequiredViewAsType(source, R.id.rb_ble40, "field 'm_rbBle40'", RadioButton.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleTypeActivity target = this.target;
    // Unbinding twice throws, because target is cleared the first time.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_btnSure = null;
    target.m_tvTitle = null;
    target.m_rbBleTradition = null;
    target.m_rbBle40 = null;
  }
}
