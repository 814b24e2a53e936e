/*
 * Applies a pick from AllowClickListener's dialog: index -1 is ignored, any other index is shown
 * and sent, e.g. options[1] shows alow and sends 1.
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class AllowSelectListener implements DialogListener {
    final AllowClickListener clickListener;

    AllowSelectListener(AllowClickListener allowClickListener) {
        clickListener = allowClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editFXYX.setText(clickListener.options[item]);
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
