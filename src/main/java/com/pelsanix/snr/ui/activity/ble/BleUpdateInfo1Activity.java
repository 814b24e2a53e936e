/*
 * Lets the user edit one device parameter and write it over BLE. initData reads a ParamItem from
 * the "data" extra and shows its value, divided by the divisor unless the type is 5, 6 or 7. The
 * sure button posts bus event 10, shows loading and sends either a text packet or a scaled
 * integer. Replies arrive as bus event 6 and pass through the handler, which on a valid checksum
 * and a matching index marks success and calls finish to hand the value back.
 */
package com.pelsanix.snr.ui.activity.ble;

import event.BusEvent;
import org.greenrobot.eventbus.EventBus;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import model.BleMessage;
import model.ParamItem;

public class BleUpdateInfo1Activity extends AppBaseActivity {

  @BindView(R.id.edit_content) EditText m_editContent;

  @BindView(R.id.btn_sure) Button m_btnSure;
  @BindView(R.id.tv_name) TextView m_tvName;
  @BindView(R.id.tv_title) TextView m_tvTitle;
  /**
   * Holds params.divisor: the shown value is the device value divided by it, and what is sent or
   * returned is multiplied by it again.
   */
  private int scale;
  private CApplication application;
  private BluetoothSocket socket;
  private ParamItem params;
  private boolean singleRegister;
  private boolean updateSucceeded = false; // 跟踪是否已成功更新
  /**
   * Built in a field initializer, so it is bound to the thread that constructs the activity, and
   * replies from onEvent are processed there whatever thread posted them. A reply whose checksum
   * fails is dropped without dismissing loading, and a good checksum with another index only shows
   * the error toast and keeps the screen open.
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
            ToastUtil.show(BleUpdateInfo1Activity.this, getString(R.string.update_success));
            // 成功更新，自动返回上一页
            finish();
          } else {
            updateSucceeded = false; // 更新失败
            ToastUtil.show(BleUpdateInfo1Activity.this, getString(R.string.update_error));
          }
        }
      }
      return false;
    }
  });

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
    return R.layout.activity_update_1;
  }

  @Override public boolean isEventBusEnabled() {
    return true;
  }

  /**
   * Stays empty for types 5, 6 and 7, so a failed or abandoned edit of those types finishes
   * without setting a result.
   */
  private String originalValue = ""; // 保存原始值，以便恢复

  // 发送缩放后的数值
  private void sendScaledValue(final int index, int data, boolean isSigned) {
    BleClient.getInstance().sendCommand(BleCommands.buildWriteCommand((byte) 0x10, index, data, singleRegister),
        String.valueOf(index), false, 3);
  }

  // 根据命令ID发送特定格式的命令
  private void sendCommand(int index, String data) {

    StringBuilder finalBuilder = null;
    // Index 0x112 expects numbers joined by '-', one space, then numbers joined by ':'. Each
    // number goes through BleCommands.intToHexString and is padded to two characters. Any other
    // shape, or a part that is not a number, shows a toast and sends nothing.
    if (index == 0x112) {
      finalBuilder = new StringBuilder();
      // For "1-2-3 10:20" the halves are "1-2-3" and "10:20", giving the numbers 1, 2, 3, 10 and
      // 20 in that order. A double space or a missing space yields a length other than 2, and an
      // empty part, as in "1--2", makes parseInt throw.
      String[] split = data.split(" ");
      if (split.length == 2) {
        try {
          Log.d("hhhhhh", split[0]);
          String[] split1 = split[0].split("-");
          for (int i = 0; i < split1.length; i++) {
            Log.d("hhhhhh", split1[i]);
            String value = BleCommands.intToHexString(Integer.parseInt(split1[i]));
            // Only a one-character result is padded; a longer one is appended whole, so the joined
            // string is not always two characters per number.
            if(value.length()==1){
              value = "0" + value;
            }
            finalBuilder.append(value);
          }
          String[] split2 = split[1].split(":");
          for (int i = 0; i < split2.length; i++) {
            Log.d("hhhhhh", split2[i]);
            String value = BleCommands.intToHexString(Integer.parseInt(split2[i]));
            if(value.length()==1){
              value = "0" + value;
            }
            finalBuilder.append(value);
          }
        } catch (NumberFormatException e) {
          dismissLoading();
          ToastUtil.show(this, "格式错误");
          return;
        }
      } else {
        dismissLoading();
        ToastUtil.show(this, "格式错误");
        return;
      }
    }
    byte[] sourceBytes = new byte[0];
    // Each index keeps its own length and flag for buildDataPacket. An index not listed here
    // sends an empty byte array.
    if (index == 0xD1) {
      sourceBytes = BleCommands.buildDataPacket((byte) 0x10, index, data, 7, false);
    } else if (index == 0xD8) {
      sourceBytes = BleCommands.buildDataPacket((byte) 0x10, index, data, 2, false);
    } else if (index == 0xDA || index == 0xDD || index == 0xE9) {
      sourceBytes = BleCommands.buildDataPacket((byte) 0x10, index, data, 3, true);
    } else if (index == 0xE2) {
      sourceBytes = BleCommands.buildDataPacket((byte) 0x10, index, data, 7, true);
    } else if (index == 0x112) {
      Log.d("finalBuilder", finalBuilder.toString());
      sourceBytes = BleCommands.buildDataPacket((byte) 0x10, index, finalBuilder.toString(), 3, false);
    }
    BleClient.getInstance().sendCommand(sourceBytes, String.valueOf(index), false, 3);
  }

  @Override public void onEvent(BusEvent event) {
    switch (event.getCode()) {
      case 6:
        BleMessage message = (BleMessage) event.getData();
        String data = message.getData();
        Message msg = handler.obtainMessage();
        // The command is parsed as a decimal integer and carried in arg1 for matchesIndex; a
        // command that is not a number throws here.
        msg.arg1 = Integer.parseInt(message.getCommand());
        msg.what = 1;
        msg.obj = data;
        handler.sendMessage(msg);
        break;
      default:
        break;
    }
  }

  @Override public void finish() {
    String text = "";
    // 仅当更新成功时才使用编辑框中的文本
    // 否则使用原始值
    if (updateSucceeded) {
      text = m_editContent.getText().toString().trim();
    } else {
      text = originalValue; // 使用原始值
    }
    // With nothing to return, the activity closes without setResult, which leaves the caller with
    // RESULT_CANCELED.
    if (TextUtils.isEmpty(text) || "".equals(text)) {
      super.finish();
      return;
    }
    // 若字符串不为空则设置返回参数
    Intent intent = new Intent();
    if (params.type == 5 || params.type == 6 || params.type == 7) {
      intent.putExtra("data", text);
    } else {
      // The value is scaled back to device units and sent as a double string: value "125" with
      // divisor 10 was shown as 12.5 and returns "125.0". An edit that did not succeed still
      // returns RESULT_OK with that original value.
      intent.putExtra("data", String.valueOf(Double.parseDouble(text) * scale));
    }
    setResult(RESULT_OK, intent);
    super.finish();
  }

  @Override public void initData() {
    m_tvTitle.setText(R.string.activity_update);
    // Requires the "data" extra to hold a ParamItem; without an extras bundle this line throws.
    params = (ParamItem) getIntent().getExtras().getSerializable("data");
    singleRegister = params.commandFlag;
    application = (CApplication) getApplication();
    socket = application.bluetoothSocket;
    final int index = params.command;
    m_tvName.setText(params.title);
    scale = params.divisor;
    // 初始化显示值和保存原始值
    if (params.type == 6 || params.type == 5 || params.type == 7) {
      m_editContent.setText(params.value);
      // 0xD1 and 0x112 keep the input type set in the layout, which leaves room for the '-', ':'
      // and space that the 0x112 format needs. Other indexes of these types take digits only.
      if (index != 0xD1 && index != 0x112) {
        m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
      }
    } else {
      // 保存原始值用于恢复
      originalValue = String.valueOf(Double.parseDouble(params.value) / scale);
      // 最终使用的文本
      String text;
      if (params.showAsInteger) {
        // The cast binds before the division, so this is integer division: value "127.9" with
        // divisor 10 becomes 127 / 10 = 12.
        text = String.valueOf((int) Double.parseDouble(params.value) / scale);
        m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER);
      } else {
        m_editContent.setInputType(
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        text = String.valueOf(Double.parseDouble(params.value) / scale);
      }
      m_editContent.setText(text);
      // Replaces the input type chosen above, so a signed parameter accepts a sign and a decimal
      // point even when it is shown as an integer.
      if (params.signed) {
        m_editContent.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
      }
    }

    m_btnSure.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        final String text = m_editContent.getText().toString().trim();
        if (!TextUtils.isEmpty(text)) {
          showLoading();
          EventBus.getDefault().post(new BusEvent<>(10));
          // 类型 5、6、7 按文本格式发送，其余按比例换算成整数发送
          if (params.type == 6 || params.type == 5 || params.type == 7) {
            sendCommand(index, text);
          } else {
            // Text that is no number, such as "." or "-", sends nothing.
            try {
              // The product is truncated toward zero: "12.75" with scale 10 gives 127.5, and 127
              // is sent.
              sendScaledValue(index, (int) (Double.parseDouble(text) * scale), params.signed);
            } catch (NumberFormatException e) {
              dismissLoading();
            }
          }
        }
      }
    });
  }
}
