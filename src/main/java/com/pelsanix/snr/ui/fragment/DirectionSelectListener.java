/*
 * Applies a pick from DirectionClickListener's dialog: index -1 is ignored; otherwise, e.g.,
 * options[0] shows fx_z and sends 0, matching what setDirectionView shows for "0".
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class DirectionSelectListener implements DialogListener {
    final DirectionClickListener clickListener;

    DirectionSelectListener(DirectionClickListener directionClickListener) {
        clickListener = directionClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editLLFX.setText(clickListener.options[item]);
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
