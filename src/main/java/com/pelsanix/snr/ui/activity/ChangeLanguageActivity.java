/*
 * Shows a two-row language list with the current language checked, and switches the app language
 * when the other row is tapped. initData adds the ListItem rows in the same order as LOCALES, so a
 * row's index in items is also the index of its locale. The SlimAdapter injector binds each row
 * and its click handler. The checked marks are never updated in place here, because the screen is
 * recreated on the posted event.
 */
package com.pelsanix.snr.ui.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import util.LanguageManager;
import util.LocaleHelper;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.ListItem;

/**
 * Lets the user choose the app language. A tap on the other language saves it ("locale_language"
 * / "locale_country"), applies it and posts bus event -2001, on which every open screen, this one
 * included, is recreated in the new language.
 */
public class ChangeLanguageActivity extends AppBaseActivity {

    /**
     * The languages the app has texts for, in list order: values/ (Chinese) and values-en/.
     */
    private static final Locale[] LOCALES = {Locale.SIMPLIFIED_CHINESE, Locale.US};

    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;

    /**
     * Kept as a field because the click handler looks up the tapped row's index in it.
     */
    List<ListItem> items = new ArrayList<>();
    SlimAdapter slimAdapter;

    @Override
    public void initData() {
        m_tvTitle.setText(R.string.title_change_lg);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        // The row of the language this screen is shown in is checked.
        String current = LocaleHelper.getLocale(this).getLanguage();
        // The comparison uses only the language code, so a country does not matter: zh_TW would
        // still check the Chinese row.
        items.add(new ListItem(getString(R.string.lg_zh), LOCALES[0].getLanguage().equals(current)));
        items.add(new ListItem(getString(R.string.lg_en), LOCALES[1].getLanguage().equals(current)));

        slimAdapter = SlimAdapter.create()
                .register(R.layout.item_update, new SlimInjector<ListItem>() {
                    @Override
                    public void onInject(final ListItem item, IViewInjector injector) {
                        ImageView iv = (ImageView) injector.findViewById(R.id.iv_checked);
                        // The check icon shows the row's checked flag through its enabled state.
                        iv.setEnabled(item.isChecked());
                        injector.text(R.id.tv_name, item.getText()).clicked(R.id.linear, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The language in use is left as it is.
                                if (item.isChecked()) {
                                    return;
                                }
                                // items and LOCALES share their order, so the tapped row's index
                                // picks its locale.
                                Locale locale = LOCALES[items.indexOf(item)];
                                LanguageManager.getInstance().changeLanguage(ChangeLanguageActivity.this, locale);
                                // The event is posted after the change, so screens recreated on it
                                // already pick up the new locale.
                                EventBus.getDefault().post(new BusEvent<>(-2001));
                            }
                        });
                    }
                }).attachTo(mRecyclerView);

        slimAdapter.updateData(items);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_change_language;
    }
}
