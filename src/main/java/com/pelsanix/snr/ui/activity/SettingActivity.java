/*
 * Changes the stored password after checking the old one. The confirm button trims both fields and
 * stops with a prompt if either is empty. The old entry is accepted if it equals the plain, admin
 * or super password held by app.appHelper. The new value is then stored with setPassword, and the
 * screen closes.
 */
package com.pelsanix.snr.ui.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;

public class SettingActivity extends AppBaseActivity {

    @BindView(R.id.edit_pwd)
    EditText m_etPwd;
    @BindView(R.id.edit_new_pwd)
    EditText m_etNewPwd;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @Override
    public int getLayoutId() {
        return R.layout.activity_setting;
    }

    @Override
    public void initData() {
        m_tvTitle.setText(R.string.activity_setting);
        m_btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String pwd = m_etPwd.getText().toString().trim();
                String newPwd = m_etNewPwd.getText().toString().trim();
                if(TextUtils.isEmpty(pwd)){
                    ToastUtil.show(getApplicationContext(),getString(R.string.input_old_pwd));
                    return;
                }
                if(TextUtils.isEmpty(newPwd)){
                    ToastUtil.show(getApplicationContext(),getString(R.string.input_new_pwd));
                    return;
                }
                // Whichever of the three matched, only the value set through setPassword changes.
                // Entering the admin password still rewrites that one.
                if(pwd.equals(app.appHelper.getPassword()) || pwd.equals(app.appHelper.getAdminPassword()) || pwd.equals(app.appHelper.getSuperPassword())){
                    app.appHelper.setPassword(newPwd);
                    ToastUtil.show(getApplicationContext(),getString(R.string.update_success));
                    finish();
                }else {
                    // On a mismatch the screen stays open with both fields as typed.
                    ToastUtil.show(getApplicationContext(),getString(R.string.error_old_pwd));
                }
            }
        });
    }

}
