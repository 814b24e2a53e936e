/*
 * Binds the nine view fields of MainBothActivity to views looked up by ID in source, where each
 * lookup fails if the view is missing or has another type, and unbind sets all nine back to null.
 * unbind works once: it clears target first, so a second call throws IllegalStateException. The
 * fields are package-private in MainBothActivity, so this class in the same package can assign
 * them directly.
 */
package com.pelsanix.snr.ui.activity;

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

public class MainBothActivity_ViewBinding implements Unbinder {
  private MainBothActivity target;

  @UiThread
  public MainBothActivity_ViewBinding(MainBothActivity target, View source) {
    this.target = target;

    target.mLinear = Utils.findRequiredViewAsType(source, R.id.linear, "field 'mLinear'", LinearLayout.class);
    target.mRelative = Utils.findRequiredViewAsType(source, R.id.relative, "field 'mRelative'", RelativeLayout.class);
    target.m_btnSearch = Utils.findRequiredViewAsType(source, R.id.btn_search_bluetooth, "field 'm_btnSearch'", Button.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    target.m_ivMore = Utils.findRequiredViewAsType(source, R.id.iv_more, "field 'm_ivMore'", ImageView.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
    // tv_done goes to m_tvSearch, the text MainBothActivity handles as a second search trigger.
    target.m_tvSearch = Utils.findRequiredViewAsType(source, R.id.tv_done, "field 'm_tvSearch'", TextView.class);
    target.m_tvHint = Utils.findRequiredViewAsType(source, R.id.tv_hint, "field 'm_tvHint'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainBothActivity target = this.target;
    // A second unbind finds target already cleared and throws.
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
