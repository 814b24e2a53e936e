/*
 * Applies a pick from LanguageClickListener's dialog: index -1 is ignored; otherwise, e.g.,
 * options[0] shows lg_zh and sends 0, as setLanguageView reads "0".
 */
package com.pelsanix.snr.ui.fragment;

import dialog.DialogListener;

class LanguageSelectListener implements DialogListener {
    final LanguageClickListener clickListener;

    LanguageSelectListener(LanguageClickListener languageClickListener) {
        clickListener = languageClickListener;
    }

    @Override
    public void onItemClick(Object dialog, int item) {
        if (item != -1) {
            clickListener.fragment.m_editYY.setText(clickListener.options[item]);
            clickListener.fragment.sendParam(clickListener.paramId, item);
        }
    }
}
