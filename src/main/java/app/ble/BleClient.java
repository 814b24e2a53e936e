/*
 * Keeps one shared Bluetooth LE link to a device and turns its notification packets into EventBus
 * events. connect must succeed first: it picks a service and notify characteristic, subscribes to
 * it and, once notification is on, writes an opening command. sendCommand writes after a short
 * delay on a new thread, while writeCommand writes at once. Both record the pending command in
 * shared fields (cmd, mode, isSubCmd, isParam and the three flags), and each incoming packet is
 * decoded and routed through sendMessage by those fields. So a reply is matched to whichever
 * command was recorded last.
 */
package app.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.pelsanix.snr.CApplication;

import bluetooth.BleManager;
import event.BusEvent;
import org.greenrobot.eventbus.EventBus;
import callback.NotifyCallback;
import callback.WriteCallback;
import codec.AsciiCodec;
import exception.BleException;
import log.Logger;
import model.BleMessage;
import model.DeviceInfo;
import util.CollectionUtils;

import java.util.List;
import java.util.UUID;

public class BleClient {
    /**
     * Static and reset by every connect; the branch that found the characteristic sets it, and
     * only BLE_PB02 changes which opening command is written.
     */
    private static BleType bleType = BleType.BLE_UNKNOW;
    private static final BleClient instance = new BleClient();
    private DeviceInfo device;
    private UUID serviceUuid;
    private UUID characteristicUuid;
    private BluetoothGattService service;
    private BluetoothGattCharacteristic characteristic;
    private StringBuilder stringBuilder = new StringBuilder();
    /**
     * Type of the last command sent: it decides whether a reply is decoded as ASCII or as hex, and
     * it travels with every posted BleMessage.
     */
    private String cmd = "";
    private boolean isSubCmd = false;
    private boolean isParam = false;
    /**
     * Last model passed to sendCommand (1, 2 or 3); sendMessage uses it to choose the event code
     * unless isParam is set.
     */
    private int mode;
    /**
     * Set by sendCommand, cleared by sendMessage; the packet callback checks these three together
     * to decide isUpdate.
     */
    public boolean updateFlag = false;
    public boolean dataFlag = false;
    public boolean paramFlag = false;
    private CApplication application;

    /**
     * False when a packet arrives while an update command and a param or sub-data command are both
     * still pending; a mode 3 reply is then not posted.
     */
    private boolean isUpdate = true;

    private enum BleType {
        BLE_UNKNOW,
        BLE_HC06,
        BLE_PB02,
        BLE_AVAILABLE
    }

    private BleClient() {
    }

    public static BleClient getInstance() {
        return instance;
    }

    /**
     * Picks the event code from the recorded command: 4 for a writeCommand reply, 5 for mode 2, 6
     * for mode 3 (only while isUpdate holds), and 3 or 2 for mode 1 with or without a sub command.
     */
    private void sendMessage(String reply) {
        if (this.isParam) {
            Logger.debug("BleDetailGet", "main");
            updateFlag = false;
            dataFlag = false;
            paramFlag = false;
            EventBus.getDefault().post(new BusEvent<>(4, new BleMessage(cmd, reply)));
        } else {
            // A mode outside 1 to 3 posts nothing and leaves the flags as they were.
            if (2 == mode) {
                Logger.debug("BleDetailGet", "param");
                updateFlag = false;
                dataFlag = false;
                paramFlag = false;
                EventBus.getDefault().post(new BusEvent<>(5, new BleMessage(cmd, reply)));
            } else if (3 == mode) {
                Logger.debug("BleDetailGet", "update");
                if (isUpdate) {
                    EventBus.getDefault().post(new BusEvent<>(6, new BleMessage(cmd, reply)));
                }
                updateFlag = false;
                dataFlag = false;
                paramFlag = false;
            } else if (1 == mode) {
                updateFlag = false;
                dataFlag = false;
                paramFlag = false;
                Logger.debug("BleDetailGet", "data");
                if (this.isSubCmd) {
                    EventBus.getDefault().post(new BusEvent<>(3, new BleMessage(cmd, reply)));
                } else {
                    EventBus.getDefault().post(new BusEvent<>(2, new BleMessage(cmd, reply)));
                }
            }
        }

    }

    /**
     * Returns true once a notify characteristic is found and the subscribe call is made; whether
     * notifications actually start is reported later through the callback. Returns false if the
     * device's GATT has no services or none of them has a notify characteristic.
     */
    public boolean connect(final DeviceInfo device, CApplication application) {
        this.application = application;
        this.device = device;
        // Cleared first so a failed connect leaves no service or characteristic from an earlier
        // device.
        serviceUuid = null;
        characteristicUuid = null;
        service = null;
        characteristic = null;

        List<BluetoothGattService> gattServices = BleManager.getInstance().getBluetoothGatt(this.device.bleDevice).getServices();
        if (CollectionUtils.isEmpty(gattServices)) return false;

        bleType = BleType.BLE_UNKNOW;
        // The first service holding a notify characteristic wins, whatever its UUID; the UUID only
        // decides which bleType is recorded.
        for (int i = 0; i < gattServices.size(); i++) {
            BluetoothGattService _service = gattServices.get(i);
            if ("0000ffe0-0000-1000-8000-00805f9b34fb".equals(_service.getUuid().toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics = _service.getCharacteristics();
                if (CollectionUtils.isEmpty(gattCharacteristics)) {
                    // A service with no characteristics is skipped and the search goes on.
                    continue;
                }

                for (int j = 0; j < gattCharacteristics.size(); j++) {
                    BluetoothGattCharacteristic _characteristic = gattCharacteristics.get(j);
                    // Tests only the notify bit of the property mask, so a characteristic that
                    // also allows writes or reads still qualifies.
                    if ((_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        this.serviceUuid = _service.getUuid();
                        this.characteristicUuid = _characteristic.getUuid();
                        service = _service;
                        characteristic = _characteristic;
                        bleType = BleType.BLE_HC06;
                        // Leaves only the characteristic loop; the check after the branches stops
                        // the service loop.
                        break;
                    }
                }
            }
            else if ("55535343-fe7d-4ae5-8fa9-9fafd205e455".equals(_service.getUuid().toString())) {
                List<BluetoothGattCharacteristic> gattCharacteristics = _service.getCharacteristics();
                if (CollectionUtils.isEmpty(gattCharacteristics)) {
                    continue;
                }

                for (int j = 0; j < gattCharacteristics.size(); j++) {
                    BluetoothGattCharacteristic _characteristic = gattCharacteristics.get(j);
                    if ((_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        this.serviceUuid = _service.getUuid();
                        this.characteristicUuid = _characteristic.getUuid();
                        service = _service;
                        characteristic = _characteristic;
                        bleType = BleType.BLE_PB02;
                        break;
                    }
                }
            }

            else {
                // Any other service is also searched, so a device without either listed service
                // can still connect.
                List<BluetoothGattCharacteristic> gattCharacteristics = _service.getCharacteristics();
                if (CollectionUtils.isEmpty(gattCharacteristics)) {
                    continue;
                }
                for (int j = 0; j < gattCharacteristics.size(); j++) {
                    BluetoothGattCharacteristic _characteristic = gattCharacteristics.get(j);
                    if ((_characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == BluetoothGattCharacteristic.PROPERTY_NOTIFY) {
                        this.serviceUuid = _service.getUuid();
                        this.characteristicUuid = _characteristic.getUuid();
                        service = _service;
                        characteristic = _characteristic;
                        bleType = BleType.BLE_AVAILABLE;
                        break;
                    }
                }
            }

            // A bleType other than BLE_UNKNOW means a characteristic was found in this service, so
            // the search stops here.
            if (bleType != BleType.BLE_UNKNOW) {
                break;
            }
        }

        if (bleType == BleType.BLE_UNKNOW) {
            return false;
        }

        BleManager.getInstance().notify(this.device.bleDevice,
                service,
                characteristic,
                characteristicUuid.toString(),
                new NotifyCallback() {
                    @Override
                    public void onCharacteristicChanged(final byte[] data) {
                        // An empty packet is routed as the reply "00 00", so listeners of the
                        // current command still get an event.
                        if (data == null || data.length == 0) {
                            sendMessage("00 00");
                        } else {
                            // Computed before the reply is routed, while sendMessage has not yet
                            // cleared the flags.
                            if ((updateFlag && paramFlag) || (updateFlag && dataFlag)) {
                                isUpdate = false;
                            } else {
                                isUpdate = true;
                            }

                            // Replies to the EM commands are plain text, everything else is logged as hex
                            if (cmd.equals("EM?")
                                    || cmd.equals("EM")
                                    || cmd.equals("EMOFF")
                            ) {
                                String dataBlock = AsciiCodec.bytesToString(data);
                                stringBuilder.append(dataBlock);
                                Logger.debug("BleDetailString", stringBuilder.toString());
                                String reply = stringBuilder.toString();
                                // A fresh builder after each packet means every notification is
                                // posted as a complete reply on its own, with nothing carried into
                                // the next one.
                                stringBuilder = new StringBuilder();
                                sendMessage(reply);
                            } else {
                                // Other replies are posted as hex text, which the parsers in
                                // BleDataUtils split on spaces.
                                String charDataBlock = HexUtil.formatHexString(data);
                                stringBuilder.append(charDataBlock);
                                Logger.debug("BleDetailCmdHHHHHHH", stringBuilder.toString() + "   cmd:" + cmd);
                                String reply = stringBuilder.toString();
                                stringBuilder = new StringBuilder();
                                sendMessage(reply);
                            }
                        }
                    }

                    @Override
                    public void onNotifyFailure(final BleException exception) {
                        Logger.debug("onNotifyFailure", exception.getDescription());
                    }

                    @Override
                    public void onNotifySuccess() {
                        Logger.debug("onNotifySuccess", "onNotifySuccess");
                        // Drops any text left from an earlier connection before the opening
                        // command's reply arrives.
                        stringBuilder = new StringBuilder();
                        if (BleType.BLE_PB02 == bleType) {
                            // Sent through writeCommand, so its reply is posted with event code 4.
                            writeCommand(AsciiCodec.stringToBytes("EM0000"), "EM");
                        } else {
                            writeCommand(AsciiCodec.stringToBytes("EM?"), "EM?");
                        }
                    }
                });

        return true;
    }

    /**
     * model 1 sets dataFlag when this command is a sub command.
     */
    public void sendCommand(final byte[] cmdBytes, final String cmdType, final boolean subCmd, int model) {
        // The mode and flags are recorded before the delayed write, so a reply arriving in the
        // meantime is routed as this command's reply.
        mode = model;
        switch (model) {
            case 1:
                if (subCmd) {
                    dataFlag = true;
                }
                break;
            case 2:
                paramFlag = true;
                break;
            case 3:
                updateFlag = true;
                break;
        }

        Log.d("BleDetailCmd", HexUtil.formatHexString(cmdBytes) + "   sendData:" + cmdType);

        // Cleared so replies are routed by mode rather than as a writeCommand reply.
        this.isParam = false;

        this.cmd = cmdType;
        this.isSubCmd = subCmd;
        // The write runs on a new thread after sleeping 300 ms; if sendCommand is called again
        // within that time, the later call's fields decide how both replies are routed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                BleManager.getInstance().write(device.bleDevice,
                        serviceUuid.toString(),
                        characteristicUuid.toString(),
                        cmdBytes,
                        new WriteCallback() {
                            @Override
                            public void onWriteFailure(final BleException exception) {
                                Logger.debug("BleDetailFail", exception.getDescription());
                                // A failed write is routed as the reply "00 00 00 00" under the
                                // same command fields, so the caller gets an event either way.
                                sendMessage("00 00 00 00");
                            }

                            @Override
                            public void onWriteSuccess(int current, int total, byte[] justWrite) {
                                Logger.debug("BleDetail", AsciiCodec.bytesToString(justWrite));
                            }
                        });
            }

        }).start();

    }


    /**
     * Writes at once on the caller's thread; isParam makes its replies go out as event code 4,
     * whatever the mode.
     */
    public void writeCommand(byte[] cmdBytes, final String cmdType) {
        this.isParam = true;
        Log.d("BleDetailWrite", new String(cmdBytes));
        this.isSubCmd = false;
        this.cmd = cmdType;
        BleManager.getInstance().write(device.bleDevice,
                serviceUuid.toString(),
                characteristicUuid.toString(),
                cmdBytes,
                new WriteCallback() {
                    @Override
                    public void onWriteFailure(final BleException exception) {
                        Logger.debug("BleDetailFail", exception.getDescription());
                        sendMessage("00 00 00 00");
                    }

                    @Override
                    public void onWriteSuccess(int current, int total, byte[] justWrite) {
                        Logger.debug("BleDetail", AsciiCodec.bytesToString(justWrite));
                    }
                });
    }


}
