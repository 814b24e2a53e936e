/*
 * Looks up the nine views that BleMainActivity's fields need in a given root view, writes them
 * into those fields, and nulls them again on unbind. The constructor must run before the activity
 * touches any of these fields. unbind may be called only once per binding, because a second call
 * finds no target and throws.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BleMainActivity_ViewBinding implements Unbinder {
  /**
   * Set only between construction and the first unbind and null afterwards, which is how a
   * repeated unbind is detected.
   */
  private BleMainActivity target;

  @UiThread
  public BleMainActivity_ViewBinding(BleMainActivity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or its view is not of the given class;
    // the quoted string names the field in that error.
    target.mLinear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'mLinear'", LinearLayout.class);
    target.mRelative = Utils.findRequiredViewAsType(source, R.id.relative, "field 'mRelative'", RelativeLayout.class);
    target.m_btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search_bluetooth, "field 'm_btnSearch'", Button.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.m_ivMore = Utils.findRequiredViewAsType(source, R.id.iv_more, "field 'm_ivMore'", ImageView.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
    target.m_tvSearch = Utils.findRequiredViewAsType(source, R.id.tv_done, "field 'm_tvSearch'", TextView.class);
    target.m_tvHint = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'm_tvHint'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleMainActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLinear = null;
    target.mRelative = null;
    target.m_btnSearch = null;
    target.m_btnSure = null;
    target.mRecyclerView = null;
    target.m_ivMore = null;
    target.m_tvTitle = null;
    target.m_tvSearch = null;
    target.m_tvHint = null;
  }
}
