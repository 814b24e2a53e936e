/*
 * Opens a dialog listing options whenever its view is clicked, and hands the pick to a new
 * IntervalSelectListener. That listener reads this object's fragment, options and paramId fields
 * to update m_editMCKD and write the picked index to register paramId.
 */
package com.pelsanix.snr.ui.fragment;

import android.view.View;

import com.pelsanix.snr1.R;

import dialog.DialogBuilder;

class IntervalClickListener implements View.OnClickListener {
    final ParamFragment fragment;
    /**
     * Position in this array is the value written, so picking options[i] sends i.
     */
    final String[] options;
    final int paramId;

    IntervalClickListener(ParamFragment paramFragment, String[] strings, int paramCode) {
        fragment = paramFragment;
        options = strings;
        paramId = paramCode;
    }

    @Override
    public void onClick(View v) {
        new DialogBuilder.Builder()
                .setContext(fragment.getContext())
                .setTitle(fragment.getString(R.string.title_mckd))
                .setStyle(DialogBuilder.DialogStyle.Alert)
                .setItems(options)
                .setOnItemClickListener(new IntervalSelectListener(this))
                .setCancelText(fragment.getString(R.string.clice_cancel))
                .build()
                .show();
    }
}
