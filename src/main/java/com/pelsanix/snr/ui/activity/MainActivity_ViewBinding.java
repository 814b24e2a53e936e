/*
 * Binds MainActivity's status text and test button by ID from source, failing if either view is
 * missing or of another type, and sets both back to null on unbind.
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

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target, View source) {
    this.target = target;

    target.m_tvStatus = Utils.findRequiredViewAsType(source, R.id.tv_status, "field 'm_tvStatus'", TextView.class);
    target.m_btnTest = Utils.findRequiredViewAsType(source, R.id.btn_test, "field 'm_btnTest'", Button.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // target is cleared by the first unbind, so a second call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_tvStatus = null;
    target.m_btnTest = null;
  }
}
