/*
 * A DialogFragment whose dialog is a bare, transparent window holding the view_cat_loading layout.
 * onCreateDialog shapes the window and onCreateView supplies its content.
 */
package com.shijiekj.devkit.loading;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.pelsanix.snr1.R;

/**
 * Loading dialog shown while the app waits for the device: a spinner with the loading text under
 * it. Shown with show(FragmentManager, tag) and closed with dismiss(); a tap outside does not close
 * it.
 */
public class CatLoadingView extends DialogFragment {

    /**
     * The empty public constructor lets the framework recreate the fragment, for example after a
     * configuration change.
     */
    public CatLoadingView() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // This must come before the dialog's content is set, or requestWindowFeature throws; the
        // framework sets the content only after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only outside taps are blocked; the back key still cancels, since cancelable is left at
        // its default.
        dialog.setCanceledOnTouchOutside(false);
        if (dialog.getWindow() != null) {
            // A transparent background hides the default dialog frame, leaving only the layout's
            // own drawing visible.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_cat_loading, container, false);
    }
}
