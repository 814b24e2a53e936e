/*
 * Binds UpdateInfo1Activity's views: the constructor looks up four views in source by id and
 * stores each, cast to its type, in the activity's field, and unbind sets those fields back to
 * null. unbind clears target before the fields, so it works once; a second call finds null and
 * throws.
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

public class UpdateInfo1Activity_ViewBinding implements Unbinder {
  private UpdateInfo1Activity target;

  @UiThread
  public UpdateInfo1Activity_ViewBinding(UpdateInfo1Activity target, View source) {
    this.target = target;

    // Each lookup throws if the id is absent from source or the view is of another type, and the
    // quoted text names the field in that error.
    target.m_editContent = Utils.findRequiredViewAsType(source, R.id.edit_content, "field 'm_editContent'", EditText.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'm_tvName'", TextView.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    UpdateInfo1Activity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_editContent = null;
    target.m_btnSure = null;
    target.m_tvName = null;
    target.m_tvTitle = null;
  }
}
