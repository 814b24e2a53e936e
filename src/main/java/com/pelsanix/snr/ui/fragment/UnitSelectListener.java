/*
 * Applies a pick from UnitClickListener's dialog: index -1 is ignored; otherwise, e.g., picking
 * "m3" shows "m3/h" and sends 1.
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class UnitSelectListener implements DialogListener {
    final UnitClickListener clickListener;

    UnitSelectListener(UnitClickListener unitClickListener) {
        clickListener = unitClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editLLDW.setText(clickListener.options[item] + "/h");
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
