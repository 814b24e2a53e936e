/*
 * Abstract base for the app's activities. It caches the CApplication, blanks the action-bar title,
 * turns on event-bus delivery and makes the home button finish the activity. One CatLoadingView
 * per activity backs showLoading and dismissLoading, and a bus event with code -2001 recreates the
 * activity.
 */
package com.pelsanix.snr.base;

import event.BusEvent;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;

import com.pelsanix.snr.CApplication;
import com.shijiekj.devkit.loading.CatLoadingView;
import com.shijiekj.devkit.ui.BaseActivity;

/**
 * ****************************************************************
 * 文件名称 : AppBaseActivity
 * ****************************************************************
 */

public abstract class AppBaseActivity extends BaseActivity {
    protected CApplication app;
    private CatLoadingView loadingView;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Both fields are set before super.onCreate, so they already exist for anything the base
        // class runs from its own onCreate.
        app = (CApplication)getApplication();
        loadingView = new CatLoadingView();
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {//不显示标题
            getSupportActionBar().setTitle("");
        }

    }

    @Override
    public void onEvent(BusEvent event) {
        // Code -2001 rebuilds the activity with recreate(); other codes are ignored here.
        if (event.getCode() == -2001) {
            recreate();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home (up) button finishes this activity and consumes the event; other items go
            // to the superclass.
            closeActivity();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public TransitionType getTransitionType() {
        return null;
    }

    @Override
    public boolean isFullscreen() {
        return false;
    }

    @Override
    public boolean isTransitionEnabled() {
        return false;
    }

    @Override
    public boolean isEventBusEnabled() {
        return true;
    }

    public void closeActivity() {
        finish();
    }

    public void dismissLoading() {
        // Any exception from dismiss is swallowed, so callers need not check the dialog's state
        // first.
        try {
            if (loadingView != null) {
                loadingView.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public void showLoading() {
        // The dialog is shown only if it is not added, visible or being removed, and it is added at
        // once, so repeated calls never add a second copy under the same tag.
        if (loadingView != null && !loadingView.isAdded() && !loadingView.isVisible() && !loadingView.isRemoving())
            loadingView.showNow(getSupportFragmentManager(), CatLoadingView.class.getSimpleName());
    }
}
