/*
 * Shows an about screen with a title, the app version and a RecyclerView whose rows come from one
 * adapter that registers two row types. initData binds the labels, builds and attaches the
 * adapter, hands it the items list and then fills that list through initItems, so the adapter must
 * exist before initItems runs. NavItem rows open another screen chosen by the item's id, and the
 * String row carries a button that calls app.logout.
 */
package com.pelsanix.snr.ui.activity;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import util.VersionUtil;

import butterknife.BindView;

import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;

import java.util.ArrayList;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.NavItem;

public class AboutActivity extends AppBaseActivity {

    /**
     * Mixed list of NavItem and String entries; the adapter picks the row layout from each entry's
     * type.
     */
    List<Object> items = new ArrayList<>();
    SlimAdapter slimAdapter;

    @BindView(R.id.tv_title)
    TextView m_tvTitle;
    @BindView(R.id.recyclerView)
    RecyclerView mRecyclerView;
    @BindView(R.id.tv_version)
    TextView m_tvVersion;

    private void initItems() {

        items.add(new NavItem(3, getString(R.string.tab3)));
        // the empty string renders the logout row
        items.add("");

        // Redraws the rows once the list is filled; initData has already passed this list to
        // updateData before calling this method.
        slimAdapter.notifyDataSetChanged();
    }

    @Override
    public void initData() {

        m_tvTitle.setText(R.string.activity_about);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The version name is appended straight after the label text, with no separator added
        // here.
        m_tvVersion.setText(getResources().getString(R.string.txt_version) + VersionUtil.getVersionName(this));

        slimAdapter = SlimAdapter.create()
                .register(R.layout.item_nav, new SlimInjector<NavItem>() {
                    @Override
                    public void onInject(final NavItem item, IViewInjector injector) {

                        injector.text(R.id.tv_title, item.title).clicked(R.id.relatvie, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // initItems adds only id 3, so the 6 and 7 branches run only for
                                // NavItems listed elsewhere; any other id does nothing.
                                switch (item.id) {
                                    case 3:
                                        openActivity(SettingActivity.class);
                                        break;
                                    case 6:
                                        openActivity(ChangeLanguageActivity.class);
                                        break;
                                    case 7:
                                        openActivity(BleTypeActivity.class);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        });

                    }
                }).register(R.layout.item_login_out, new SlimInjector<String>() {
                    @Override
                    public void onInject(String data, IViewInjector injector) {
                        injector.clicked(R.id.btn_sure, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                app.logout();
                            }
                        });
                    }
                }).attachTo(mRecyclerView);

        slimAdapter.updateData(items);

        // Must follow attachTo and updateData, because initItems calls notifyDataSetChanged on
        // slimAdapter, which is null until built above.
        initItems();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_about;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
