/*
 * Applies a pick from MeasureModeClickListener's dialog: index -1 is ignored; otherwise, e.g.,
 * options[2] shows txt_bj and sends 2, the reply setMeasureModeView maps to txt_bj.
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class MeasureModeSelectListener implements DialogListener {
    final MeasureModeClickListener clickListener;

    MeasureModeSelectListener(MeasureModeClickListener measureModeClickListener) {
        clickListener = measureModeClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editMCSC.setText(clickListener.options[item]);
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
