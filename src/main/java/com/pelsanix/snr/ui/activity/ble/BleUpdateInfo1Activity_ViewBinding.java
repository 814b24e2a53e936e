/*
 * Fills the four view fields of BleUpdateInfo1Activity from a root view and clears them on unbind.
 * The fields are unusable before the constructor runs and after unbind.
 */
package com.pelsanix.snr.ui.activity.ble;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.pelsanix.snr1.R;

public class BleUpdateInfo1Activity_ViewBinding implements Unbinder {
  private BleUpdateInfo1Activity target;

  @UiThread
  public BleUpdateInfo1Activity_ViewBinding(BleUpdateInfo1Activity target, View source) {
    this.target = target;

    // Throws if edit_content is missing from source or is not an EditText, naming the field in the
    // message; the other lookups behave the same way.
    target.m_editContent = Utils.findRequiredViewAsType(source, R.id.edit_content, "field 'm_editContent'", EditText.class);
    target.m_btnSure = Utils.findRequiredViewAsType(source, R.id.btn_sure, "field 'm_btnSure'", Button.class);
    target.m_tvName = Utils.findRequiredViewAsType(source, R.id.tv_name, "field 'm_tvName'", TextView.class);
    target.m_tvTitle = Utils.findRequiredViewAsType(source, R.id.tv_title, "field 'm_tvTitle'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BleUpdateInfo1Activity target = this.target;
    // A second unbind finds target already cleared and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.m_editContent = null;
    target.m_btnSure = null;
    target.m_tvName = null;
    target.m_tvTitle = null;
  }
}
