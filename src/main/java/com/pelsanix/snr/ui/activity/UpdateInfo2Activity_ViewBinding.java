/*
 * Binds UpdateInfo2Activity's recycler view, confirm button and title to its fields by id when
 * constructed, and clears them in unbind. A second unbind throws, because the first sets target to
 * null before clearing the fields.
 */
package com.pelsanix.snr.ui.activity;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class UpdateInfo2Activity_ViewBinding implements Unbinder {
  private UpdateInfo2Activity target;

  @UiThread
  public UpdateInfo2Activity_ViewBinding(UpdateInfo2Activity target, View source) {
    this.target = target;

    // A missing id or a view of another type makes the lookup throw, naming the field.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateInfo2Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.m_btnSure = null;
    target.m_tvTitle = null;
  }
}
