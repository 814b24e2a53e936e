/*
 * Binds MainNewActivity's status text and test button from the inflated layout, and each lookup
 * fails if its view is missing or has another type. unbind nulls both fields so the activity no
 * longer holds the views.
 */
package com.pelsanix.snr.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class MainNewActivity_ViewBinding implements Unbinder {
  private MainNewActivity target;

  @UiThread
  public MainNewActivity_ViewBinding(MainNewActivity target, View source) {
    this.target = target;

    target.m_tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'm_tvStatus'", TextView.class);
    target.m_btnTest = Utils.findRequiredViewAsType(source, R.id.btn_test, "field 'm_btnTest'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainNewActivity target = this.target;
    // Once the first unbind has nulled target, any later call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvStatus = null;
    target.m_btnTest = null;
  }
}
