/*
 * Abstract base fragment that enables event-bus delivery and creates a CatLoadingView once its
 * activity is created; onEvent is a no-op for subclasses to override.
 */
package com.pelsanix.snr.base;

import event.BusEvent;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.shijiekj.devkit.loading.CatLoadingView;
import com.shijiekj.devkit.ui.BaseFragment;

/**
 * ****************************************************************
 * 文件名称 : AppBaseFragment
 * 文件描述 : 基础Fragment
 * ****************************************************************
 */

public abstract class AppBaseFragment extends BaseFragment {
    private CatLoadingView loadingView;


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created after super.onActivityCreated, so the field is null before that callback.
        loadingView = new CatLoadingView();
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    @Override
    public void onEvent(BusEvent event) {

    }
}
