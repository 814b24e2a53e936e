/*
 * Stand-in for the meter, a device that is not rebuilt here: it plays one flow or heat meter on
 * Robolectric's Bluetooth shadows, over BLE (service ffe0 with one characteristic that takes
 * writes and notifies) and over classic SPP (the far end of an RFCOMM socket). Each frame the app
 * writes is answered as a meter would, computed from the frame and this meter's register table:
 * "EM?", "EM<id>", "EMOFF" as text, Modbus RTU reads (0x04), writes (0x10) and the version read
 * (0x41). The app reaches it only through android.bluetooth.
 */
package meter;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MeterStandIn {
    public static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Register that holds the byte order of 32-bit values. */
    public static final int BYTE_ORDER = 205;

    public final String name;
    public final String address;
    public final String model;
    public final String id;
    public final String version;
    /** False: "EM<id>" is answered "EMERR" even for this meter's own id. */
    public volatile boolean answersEmOn = true;
    /** Writes (0x10) to this register are refused with a Modbus exception reply; 0 for none. */
    public volatile int readOnlyRegister;
    /** How many of the next Modbus replies go out with a broken CRC. */
    public volatile int badCrcReplies = 0;
    /** True: a write is echoed with the register after the written one. */
    public volatile boolean echoesWrongAddress = false;
    /** Every frame received, as text for EM commands and as spaced hex for the others. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<String>());
    private final Map<Integer, Integer> words = new HashMap<>();
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private BluetoothDevice device;
    private volatile boolean serving;

    /** model is "Q53F", "Q53H" or "Q53B"; version such as "Q53B1031". Byte order starts at 3. */
    public MeterStandIn(String name, String address, String model, String id, String version) {
        this.name = name;
        this.address = address;
        this.model = model;
        this.id = id;
        this.version = version;
        setWord(BYTE_ORDER, 3);
    }

    public synchronized void setWord(int register, int value) {
        words.put(register, value & 0xFFFF);
    }

    public synchronized int word(int register) {
        Integer w = words.get(register);
        return w == null ? 0 : w;
    }

    /** A 32-bit value in two registers, its bytes laid out in the meter's byte order. */
    public synchronized void setInt32(int register, int value) {
        byte[] b = order(new byte[]{(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        setWord(register, ((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
        setWord(register + 1, ((b[2] & 0xFF) << 8) | (b[3] & 0xFF));
    }

    public void setFloat(int register, float value) {
        setInt32(register, Float.floatToIntBits(value));
    }

    public synchronized int int32(int register) {
        int w0 = word(register);
        int w1 = word(register + 1);
        byte[] b = order(new byte[]{(byte) (w0 >> 8), (byte) w0, (byte) (w1 >> 8), (byte) w1});
        return ((b[0] & 0xFF) << 24) | ((b[1] & 0xFF) << 16) | ((b[2] & 0xFF) << 8) | (b[3] & 0xFF);
    }

    /** Orders 0 DCBA, 1 CDAB, 2 BADC, 3 ABCD; each is its own inverse. */
    private byte[] order(byte[] b) {
        switch (word(BYTE_ORDER)) {
            case 0:
                return new byte[]{b[3], b[2], b[1], b[0]};
            case 1:
                return new byte[]{b[2], b[3], b[0], b[1]};
            case 2:
                return new byte[]{b[1], b[0], b[3], b[2]};
            default:
                return b;
        }
    }

    /**
     * Takes one packet as it arrives: a write frame longer than a BLE packet comes in parts, and
     * is answered once its byte count is complete.
     */
    public synchronized byte[] receive(byte[] packet) {
        pending.write(packet, 0, packet.length);
        byte[] frame = pending.toByteArray();
        if (frame[0] == 0x01 && frame.length >= 7 && (frame[1] & 0xFF) == 0x10 && frame.length < 9 + (frame[6] & 0xFF)) {
            return null;
        }
        pending.reset();
        return answer(frame);
    }

    /** The reply to one written frame, or null where a meter stays silent. */
    public byte[] answer(byte[] frame) {
        if (frame.length > 0 && frame[0] == 'E') {
            String text = new String(frame, StandardCharsets.US_ASCII).trim();
            received.add(text);
            if (text.equals("EM?")) {
                return ascii("EM " + model + ":" + id + " OK");
            } else if (text.equals("EMOFF")) {
                return ascii("EMOFF");
            } else if (text.equals("EM" + id) && answersEmOn) {
                return ascii("EMON");
            }
            return ascii("EMERR");
        }
        received.add(hex(frame));
        if (frame.length < 4 || crc(frame, frame.length - 2) != ((frame[frame.length - 2] & 0xFF) | (frame[frame.length - 1] & 0xFF) << 8)) {
            return null;
        }
        int function = frame[1] & 0xFF;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(frame[0]);
        out.write(function);
        if (function == 0x41) {
            out.write(0);
            out.write(version.length());
            out.write(version.getBytes(StandardCharsets.US_ASCII), 0, version.length());
        } else if (function == 0x04 && frame.length >= 8) {
            int address = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            int count = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
            out.write(count * 2);
            for (int i = 0; i < count; i++) {
                int w = word(address + 1 + i);
                out.write(w >> 8);
                out.write(w);
            }
        } else if (function == 0x10 && frame.length >= 9 && ((frame[2] & 0xFF) << 8 | (frame[3] & 0xFF)) + 1 == readOnlyRegister) {
            out.reset();
            out.write(frame[0]);
            out.write(0x90);
            out.write(2);
        } else if (function == 0x10 && frame.length >= 9) {
            int address = ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
            int count = ((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF);
            for (int i = 0; i < count && 8 + 2 * i < frame.length - 2; i++) {
                setWord(address + 1 + i, ((frame[7 + 2 * i] & 0xFF) << 8) | (frame[8 + 2 * i] & 0xFF));
            }
            int echoed = echoesWrongAddress ? address + 1 : address;
            out.write(echoed >> 8);
            out.write(echoed);
            out.write(frame, 4, 2);
        } else {
            return null;
        }
        byte[] body = out.toByteArray();
        int c = crc(body, body.length);
        if (badCrcReplies > 0) {
            badCrcReplies--;
            c ^= 1;
        }
        out.write(c);
        out.write(c >> 8);
        return out.toByteArray();
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    public static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(sb.length() == 0 ? "" : " ").append(String.format("%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /** CRC-16/MODBUS of the first length bytes. */
    private static int crc(byte[] data, int length) {
        int crc = 0xFFFF;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return crc;
    }

    /** The meter as a Bluetooth device of the default adapter; the same instance every call. */
    public synchronized BluetoothDevice device() {
        if (device == null) {
            device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
            ShadowBluetoothDevice shadow = shadowOf(device);
            shadow.setName(name);
            shadow.setGattConnectionInterceptor(this::onGattConnection);
        }
        return device;
    }

    /** Makes the meter seen by LE scans of the default adapter. */
    public void advertise() {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner())
                .addScanResult(new ScanResult(device(), null, -60, 0L));
    }

    private void onGattConnection(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                        | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(characteristic);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] reply = receive(c.getValue());
                if (reply != null) {
                    c.setValue(reply);
                    app.onCharacteristicChanged(g, c, reply);
                }
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(address));
    }

    /** Answers what the app writes to this RFCOMM socket, on a thread of its own, until close. */
    public void serve(BluetoothSocket socket) {
        serving = true;
        Thread thread = new Thread(() -> {
            try {
                InputStream in = shadowOf(socket).getOutputStreamSink();
                OutputStream out = shadowOf(socket).getInputStreamFeeder();
                byte[] buffer = new byte[256];
                while (serving) {
                    int n;
                    try {
                        n = in.read(buffer);
                    } catch (java.io.IOException writerGone) {
                        // A pipe whose last writer thread ended; the app's next write opens it again.
                        Thread.sleep(20);
                        continue;
                    }
                    if (n < 0) {
                        return;
                    }
                    byte[] frame = new byte[n];
                    System.arraycopy(buffer, 0, frame, 0, n);
                    byte[] reply = receive(frame);
                    for (int tries = 0; reply != null; tries++) {
                        try {
                            out.write(reply);
                            out.flush();
                            reply = null;
                        } catch (java.io.IOException readerGone) {
                            // The pipe refuses writes while the thread that read last has ended;
                            // the app's next reader thread reads soon.
                            if (!"Read end dead".equals(readerGone.getMessage()) || tries > 250) {
                                throw readerGone;
                            }
                            Thread.sleep(20);
                        }
                    }
                }
            } catch (Exception ignored) {
                // the socket was closed
            }
        }, "meter-spp");
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        serving = false;
    }
}
