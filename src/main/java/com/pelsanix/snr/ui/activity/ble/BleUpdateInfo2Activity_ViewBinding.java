/*
 * Fills the recycler view, sure button and title fields of BleUpdateInfo2Activity from a root view
 * and nulls them on unbind.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BleUpdateInfo2Activity_ViewBinding implements Unbinder {
  private BleUpdateInfo2Activity target;

  @UiThread
  public BleUpdateInfo2Activity_ViewBinding(BleUpdateInfo2Activity target, View source) {
    this.target = target;

    // Throws if an id is missing from source or its view has another class; the quoted field name
    // appears in that error.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleUpdateInfo2Activity target = this.target;
    // Only the first unbind finds a target; any later call throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.m_btnSure = null;
    target.m_tvTitle = null;
  }
}
