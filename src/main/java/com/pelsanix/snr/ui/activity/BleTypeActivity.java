/*
 * Lets the user pick one of two Bluetooth modes and stores the choice in AppSettings as 0 or 1.
 * initData installs the confirm handler and then checks the radio button that matches the stored
 * value, so the screen opens on the current setting.
 */
package com.pelsanix.snr.ui.activity;

import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;

import settings.AppSettings;

public class BleTypeActivity extends AppBaseActivity {

    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.btn_sure)
    Button m_btnSure;
    @BindView(R.id.rb_ble_tradition)
    RadioButton m_rbBleTradition;
    @BindView(R.id.rb_ble40)
    RadioButton m_rbBle40;

    @Override
    public void initData() {
        m_tvTitle.setText(R.string.tab7);

        m_btnSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If neither button is checked, nothing is stored, but the success toast still
                // shows and the screen closes.
                if (m_rbBleTradition.isChecked()) {
                    AppSettings.getInstance().setBleType(0);
                } else if (m_rbBle40.isChecked()) {
                    AppSettings.getInstance().setBleType(1);
                }

                ToastUtil.show(getApplicationContext(), getString(R.string.update_success));

                finish();
            }
        });

        // A stored value other than 0 or 1 leaves both buttons unchecked.
        switch (AppSettings.getInstance().getBleType()) {
            case 0:
                m_rbBleTradition.setChecked(true);
                break;
            case 1:
                m_rbBle40.setChecked(true);
                break;
            default:
                break;

        }
    }


    @Override
    public int getLayoutId() {
        return R.layout.activity_ble_type;
    }

}
