/*
 * Lets the user pick one of a parameter's options from a list and writes the chosen position to
 * the device over BLE. initData builds the rows from the ParamItem's options and checks the one
 * equal to its current value. The sure button posts bus event 10, shows loading and sends the
 * selected position as a write command. Replies arrive as bus event 6 and go through the handler,
 * which on a valid checksum and a matching index marks success and finishes. finish then returns
 * the chosen or the starting position.
 */
package com.pelsanix.snr.ui.activity.ble;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.ble.BleClient;
import app.ble.BleCommands;
import app.ble.BleDataUtils;

import util.ToastUtil;

import butterknife.BindView;

import com.pelsanix.snr.CApplication;
import com.pelsanix.snr.base.AppBaseActivity;
import com.pelsanix.snr1.R;
import com.shijiekj.devkit.ui.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.idik.lib.slimadapter.SlimAdapter;
import net.idik.lib.slimadapter.SlimInjector;
import net.idik.lib.slimadapter.viewinjector.IViewInjector;

import model.BleMessage;
import model.ListItem;
import model.ParamItem;

public class BleUpdateInfo2Activity extends AppBaseActivity {

  @BindView(R.id.recyclerView) RecyclerView mRecyclerView;
  @BindView(R.id.btn_sure) Button m_btnSure;
  @BindView(R.id.tv_title) TextView m_tvTitle;
  SlimAdapter adapter;
  private ParamItem params;
  /**
   * The position that is sent and returned. Row clicks change it, the sure button forces it to 1
   * and finish forces it to 0 when there is exactly one option.
   */
  private int selectedIndex;
  private int initialIndex; // 保存初始选择索引
  private boolean updateSucceeded = false; // 跟踪是否已成功更新
  /**
   * Runs on the thread that built the activity. A reply that fails the checksum is ignored without
   * dismissing loading, and a mismatched index keeps the screen open after the error toast.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override public boolean handleMessage(Message msg) {
      if (msg.what == 1) {
        EventBus.getDefault().post(new BusEvent<>(11));
        String str = (String) msg.obj;
        Log.d("blueGet", "get:" + str);
        // 使用 BleDataUtils 验证校验和并检查索引
        if (BleDataUtils.verifyChecksum(str)) {
          Log.d("blueGet", "equals:" + BleDataUtils.verifyChecksum(str));
          dismissLoading();
          // 检查索引是否与预期匹配
          if (BleDataUtils.matchesIndex(str, msg.arg1)) {
            updateSucceeded = true; // 更新成功
            ToastUtil.show(BleUpdateInfo2Activity.this, getString(R.string.update_success));
            // 成功更新，自动返回上一页
            finish();
          } else {
            updateSucceeded = false; // 更新失败
            ToastUtil.show(BleUpdateInfo2Activity.this, getString(R.string.update_error));
          }
        }
      }
      return false;
    }
  });
  private List<ListItem> items = new ArrayList<>();

  @Override public BaseActivity.TransitionType getTransitionType() {
    return null;
  }

  @Override public boolean isFullscreen() {
    return false;
  }

  @Override public boolean isTransitionEnabled() {
    return false;
  }

  @Override public int getLayoutId() {
    return R.layout.activity_update_2;
  }

  @Override public boolean isEventBusEnabled() {
    return true;
  }

  // 发送用户选择的数值给BLE设备
  private void sendSelectedValue(final int index, int selectedValue) {
    // The position itself is the value written, tagged with the index in decimal.
    BleClient.getInstance().sendCommand(BleCommands.buildWriteCommand((byte) 0x10, index, selectedValue, singleRegister),
        String.valueOf(index), false, 3);
  }

  @Override public void onEvent(BusEvent event) {
    switch (event.getCode()) {
      case 6:
        BleMessage message = (BleMessage) event.getData();
        String data = message.getData();
        Message msg = handler.obtainMessage();
        // Decimal parse of the reply's command for matchesIndex; a non-numeric command throws.
        msg.arg1 = Integer.parseInt(message.getCommand());
        msg.what = 1;
        msg.obj = data;
        handler.sendMessage(msg);
        break;
      default:
        break;
    }
  }

  /**
   * Only a confirmed update is RESULT_OK, so the caller acts (a reset, a byte order) on no other.
   * Without one, the starting position is returned. With a single option, 0 is returned.
   */
  @Override public void finish() {
    Intent intent = new Intent();
    // 若未成功更新则返回初始选择
    if (!updateSucceeded) {
      selectedIndex = initialIndex;
    }
    if (items.size() == 1) {
      selectedIndex = 0;
    }
    // When the value matched no option, initialIndex is -1 and Math.abs turns it into 1.
    intent.putExtra("data", Math.abs(selectedIndex));
    setResult(updateSucceeded ? RESULT_OK : RESULT_CANCELED, intent);
    super.finish();
  }

  /**
   * Taken from params.commandFlag in initData and passed unchanged into every write command.
   */
  private boolean singleRegister;

  @Override public void initData() {
    m_tvTitle.setText(R.string.activity_update);
    app = (CApplication) getApplication();
    mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
    mRecyclerView.setHasFixedSize(true);
    mRecyclerView.setNestedScrollingEnabled(false);
    params = (ParamItem) getIntent().getExtras().getSerializable("data");
    final int index = params.command;
    String text = params.value;
    singleRegister = params.commandFlag;
    String[] options = params.options;
    // The search gives -1 when no option equals the value; the loop below replaces its result
    // with the last exact match.
    selectedIndex = Arrays.asList(options).indexOf(text);
    for (int i = 0; i < options.length; i++) {
      if (text.equals(options[i])) {
        selectedIndex = i;
      }
      ListItem item = new ListItem(options[i], false);
      items.add(item);
    }
    // 保存初始选择以便取消时恢复
    initialIndex = selectedIndex;
    // Falls back to the first row for display and sending, while initialIndex keeps -1 for finish.
    if (selectedIndex == -1) selectedIndex = 0;
    // An empty options array leaves no row checked, and sure then sends 0.
    if (items.size() != 0) {
      items.get(selectedIndex).setChecked(true);
    }
    adapter = SlimAdapter.create().register(R.layout.item_update, new SlimInjector<ListItem>() {
      @Override public void onInject(final ListItem item, IViewInjector injector) {
        final ImageView iv = (ImageView) injector.findViewById(R.id.iv_checked);
        // The image's enabled state mirrors the item's checked flag and is set again on each bind,
        // since rows are reused.
        if (item.isChecked()) {
          iv.setEnabled(true);
        } else {
          iv.setEnabled(false);
        }
        injector.text(R.id.tv_name, item.getText()).clicked(R.id.linear, new View.OnClickListener() {
          @Override public void onClick(View v) {
            // Unchecks every row before checking the clicked one, so exactly one stays checked;
            // notifyDataSetChanged redraws all rows to show it.
            for (int i = 0; i < items.size(); i++) {
              items.get(i).setChecked(false);
            }
            item.setChecked(true);
            adapter.notifyDataSetChanged();
            selectedIndex = items.indexOf(item);
          }
        });
      }
    }).attachTo(mRecyclerView);
    adapter.updateData(items);
    m_btnSure.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        // With a single option the value sent is 1, not that option's position 0.
        if (items.size() == 1) selectedIndex = 1;
        showLoading();
        EventBus.getDefault().post(new BusEvent<>(10));
        sendSelectedValue(index, selectedIndex);
      }
    });
  }
}
