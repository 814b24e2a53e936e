/*
 * Gives every screen one start-up order and one tear-down order, plus helpers that open other
 * screens with an optional window animation. onCreate sets the window flags, the content view and
 * the view binding, then the optional bus registration, and only then calls initData. initData can
 * therefore use bound views and already receive events. Subclasses change behaviour by overriding
 * the boolean and transition hooks rather than onCreate itself.
 */
package com.shijiekj.devkit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base screen: sets the content view from {@link #getLayoutId()}, binds the views through the
 * screen's _ViewBinding class, registers with the event bus when {@link #isEventBusEnabled()} and
 * then calls {@link #initData()}. The bus registration and the view binding end in onDestroy.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Window animation used when this screen opens another one.
     */
    public enum TransitionType {
        FADE,
        SLIDE
    }

    /**
     * Held from onCreate until onDestroy and nulled after unbind, so a second teardown does
     * nothing.
     */
    private Unbinder unbinder;

    public abstract int getLayoutId();

    public abstract void initData();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFullscreen()) {
            // The full-screen flag is set before setContentView, so the first layout pass already
            // runs without the status bar.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(getLayoutId());
        // Binding needs the views the layout just created, so it must come after setContentView.
        unbinder = ButterKnife.bind(this);
        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this);
        }
        initData();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroy();
    }

    /**
     * Called on the main thread for every event posted while this screen is registered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(BusEvent event) {
    }

    /**
     * Override to return true to receive bus events through onEvent; it is read once, in onCreate.
     */
    public boolean isEventBusEnabled() {
        return false;
    }

    /**
     * Used only when {@link #isTransitionEnabled()} is true; null means no animation.
     */
    public TransitionType getTransitionType() {
        return null;
    }

    public boolean isFullscreen() {
        return false;
    }

    public boolean isTransitionEnabled() {
        return false;
    }

    public void openActivity(Class<?> cls) {
        startActivity(new Intent(this, cls));
        // overridePendingTransition applies to the transition just started, so it has to follow
        // startActivity directly.
        applyTransition();
    }

    public void openActivityAndFinish(Class<?> cls) {
        openActivity(cls);
        // This screen is finished only after the new one has been started and its animation set.
        finish();
    }

    private void applyTransition() {
        // Both hooks must allow the animation: enabled with a null type, or a type with
        // transitions disabled, leaves the system default animation.
        if (!isTransitionEnabled() || getTransitionType() == null) {
            return;
        }
        switch (getTransitionType()) {
            case FADE:
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case SLIDE:
                // SLIDE brings the new screen in from the left while this one leaves to the right.
                overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
                break;
            default:
                break;
        }
    }
}
