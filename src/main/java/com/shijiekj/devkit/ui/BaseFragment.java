/*
 * Gives fragments the same set-up pattern as BaseActivity, but tied to the view rather than the
 * fragment: everything done in onCreateView is undone in onDestroyView. When a fragment's view is
 * destroyed and rebuilt, as on a back-stack return, binding, initView and registration run again
 * each time.
 */
package com.shijiekj.devkit.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Base fragment: inflates {@link #getLayoutId()}, binds the views through the fragment's
 * _ViewBinding class, calls {@link #initView(View)} and registers with the event bus when
 * {@link #isEventBusEnabled()}. Registration and binding last as long as the view.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Holds the bindings of the current view only; null between onDestroyView and the next
     * onCreateView.
     */
    private Unbinder unbinder;

    public abstract int getLayoutId();

    public abstract void initView(View view);

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(getLayoutId(), container, false);
        unbinder = ButterKnife.bind(this, view);
        initView(view);
        // Registration follows initView, unlike in BaseActivity, so no event arrives while
        // initView is still running.
        if (isEventBusEnabled()) {
            EventBus.getDefault().register(this);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getDefault().unregister(this);
        if (unbinder != null) {
            unbinder.unbind();
            unbinder = null;
        }
        super.onDestroyView();
    }

    /**
     * Called on the main thread for every event posted while this fragment's view exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN_ORDERED)
    public void onEvent(BusEvent event) {
    }

    /**
     * Return true to receive bus events; it is read each time the view is created.
     */
    public boolean isEventBusEnabled() {
        return false;
    }

    /**
     * Starts the screen through this fragment, so the result comes back to this fragment's
     * onActivityResult.
     */
    public void openActivityForResult(Class<?> cls, int requestCode, Bundle bundle) {
        Intent intent = new Intent(getActivity(), cls);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        startActivityForResult(intent, requestCode);
    }
}
