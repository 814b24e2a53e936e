/*
 * Applies a pick from IntervalClickListener's dialog: index -1 is ignored; otherwise, e.g.,
 * picking "20ms", options[3], shows it and sends 3 to paramId.
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class IntervalSelectListener implements DialogListener {
    final IntervalClickListener clickListener;

    IntervalSelectListener(IntervalClickListener intervalClickListener) {
        clickListener = intervalClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editMCKD.setText(clickListener.options[item]);
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
