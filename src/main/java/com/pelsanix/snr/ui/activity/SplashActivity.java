/*
 * Passes BleMainActivity to openActivityAndFinish as soon as data is initialised, with the splash
 * layout as its view.
 */
package com.pelsanix.snr.ui.activity;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr.ui.activity.ble.BleMainActivity;
import com.pelsanix.snr1.R;

public class SplashActivity extends AppBaseActivity {

    @Override
    public void initData() {
        openActivityAndFinish(BleMainActivity.class);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_spalsh;
    }
}
