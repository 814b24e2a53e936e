/*
 * Opens a dialog listing options whenever its view is clicked, and hands the pick to a new
 * LanguageSelectListener. That listener reads this object's fragment, options and paramId fields
 * to update m_editYY and write the picked index to register paramId.
 */
package com.pelsanix.snr.ui.fragment;

import android.view.View;

import com.pelsanix.snr1.R;

import dialog.DialogBuilder;

class LanguageClickListener implements View.OnClickListener {
    final ParamFragment fragment;
    /**
     * Position in this array is the value written, so picking options[i] sends i.
     */
    final String[] options;
    final int paramId;

    LanguageClickListener(ParamFragment paramFragment, String[] strings, int paramCode) {
        fragment = paramFragment;
        options = strings;
        paramId = paramCode;
    }

    @Override
    public void onClick(View v) {
        new DialogBuilder.Builder()
                .setContext(fragment.getContext())
                .setTitle(fragment.getString(R.string.title_change_lg))
                .setStyle(DialogBuilder.DialogStyle.Alert)
                .setItems(options)
                .setOnItemClickListener(new LanguageSelectListener(this))
                .setCancelText(fragment.getString(R.string.clice_cancel))
                .build()
                .show();
    }
}
