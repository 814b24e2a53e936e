/*
 * Turns register reads, numeric and text writes and the version query into complete request frames
 * for the meter. Every public builder assembles a frame body, with the address field and quantity
 * written as high-then-low byte pairs, and passes it to appendCrc. appendCrc copies the body into
 * an array two bytes longer that ends in the Crc16 checksum. Two-register writes go through
 * HexUtil and BleDataUtils, so their byte order follows the AppSettings value read at the moment
 * of the call. No state is kept between calls.
 */
package app.ble;

import settings.AppSettings;

import java.nio.charset.StandardCharsets;

/**
 * Builds the Modbus RTU frames sent to the meter: slave address 0x01, function, address field,
 * then CRC-16/MODBUS low byte first. The address field carries register - 1.
 */
public class BleCommands {
    /** Row key of the net total computed on the reading page; no register or bit uses it. */
    public static final int NET_TOTAL_KEY = 100001;
    /** Row key of the temperature difference computed on the reading page. */
    public static final int TEMP_DIFF_KEY = 100002;

    /**
     * Every frame goes to this one station address; no builder takes another.
     */
    private static final byte SLAVE_ADDRESS = 0x01;
    private static final byte FUNC_READ_VERSION = 0x41;

    /**
     * Read frame [01][func][addr][qty][crc]. The quantity is count when count > 0, else 1 for a
     * single register and 2 for a two-register (float or int32) value.
     */
    public static byte[] buildCommand(byte func, int register, boolean singleRegister, int count) {
        // A positive count overrides singleRegister: with count 0 the flag gives 1 or 2 registers,
        // and count 10 gives 10 either way.
        int quantity = count > 0 ? count : (singleRegister ? 1 : 2);
        // Register 300 goes out as address 299, bytes 01 2B; register 0 gives -1, whose low 16
        // bits are sent as FF FF.
        int address = register - 1;
        // The casts keep only the low byte of each shifted value, so each field is exactly two
        // bytes, high first.
        byte[] body = new byte[]{
                SLAVE_ADDRESS,
                func,
                (byte) (address >> 8),
                (byte) address,
                (byte) (quantity >> 8),
                (byte) quantity
        };
        return appendCrc(body);
    }

    /** Reads one two-register value (float or int32). */
    public static byte[] buildRead(byte func, int register) {
        return buildCommand(func, register, false, 0);
    }

    /** Same frame as buildRead; the register is given as a float and cut to int. */
    public static byte[] buildFloatRead(byte func, float register) {
        return buildRead(func, (int) register);
    }

    /**
     * Write frame [01][func][addr][qty][byteCount][value][crc]. A single register carries the
     * low 16 bits of value; otherwise two registers carry all 32 bits, arranged in the byte order
     * held by AppSettings, the same order parseByModel reads back.
     */
    public static byte[] buildWriteCommand(byte func, int register, int value, boolean singleRegister) {
        byte[] data;
        if (singleRegister) {
            // Only the low 16 bits are sent: 70000 (0x11170) goes out as 11 70.
            data = new byte[]{(byte) (value >> 8), (byte) value};
        } else {
            // The value is first written big-endian as four spaced tokens, so 1000 gives "00 00 03
            // E8", and appendByOrder then arranges those tokens.
            String[] bigEndian = HexUtil.formatHexString(new byte[]{
                    (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value
            }).split(" ");
            StringBuilder ordered = BleDataUtils.appendByOrder(
                    AppSettings.getInstance().getByteOrder(), bigEndian, new StringBuilder());
            // hexStringToBytes skips spaces, so the arranged text parses whether or not its tokens
            // are separated.
            data = HexUtil.hexStringToBytes(ordered.toString());
        }
        // The quantity follows from the data size at 2 bytes a register: 2 bytes give 1 register
        // and 4 bytes give 2.
        return buildWriteFrame(func, register, data.length / 2, data);
    }

    /**
     * Text write over quantity registers (2 * quantity bytes). With digits set, each character is
     * sent as one byte holding its digit value ("123" as 01 02 03); otherwise the text goes as
     * its UTF-8 bytes (ASCII for plain text), which parseByModel model 5 decodes. The data is cut
     * or padded with zero bytes to the register size.
     */
    public static byte[] buildDataPacket(byte func, int register, String text, float quantity, boolean digits) {
        // A fractional quantity is truncated: 4.5 gives 4 registers, so 8 data bytes.
        int registers = (int) quantity;
        byte[] source;
        if (digits) {
            source = new byte[text.length()];
            for (int i = 0; i < source.length; i++) {
                source[i] = (byte) Character.digit(text.charAt(i), 10);
            }
        } else {
            source = text.getBytes(StandardCharsets.UTF_8);
        }
        // A new array is zero-filled, so a short text is padded: "AB" over 2 registers gives 41 42
        // 00 00, while a longer text is cut after 4 bytes.
        byte[] data = new byte[registers * 2];
        System.arraycopy(source, 0, data, 0, Math.min(source.length, data.length));
        return buildWriteFrame(func, register, registers, data);
    }

    /** Version read: [01][41][crc]; the reply carries the version as ASCII text. */
    public static byte[] readVersionCommand() {
        return appendCrc(new byte[]{SLAVE_ADDRESS, FUNC_READ_VERSION});
    }

    /** Uppercase hex of n without padding: 31 gives "1F", 5 gives "5". */
    public static String intToHexString(int n) {
        return Integer.toHexString(n).toUpperCase();
    }

    /**
     * Shared by both write builders: a 7-byte header of station, function, address field, quantity
     * and byte count, followed by the data. The byte count is stored as a single byte.
     */
    private static byte[] buildWriteFrame(byte func, int register, int quantity, byte[] data) {
        int address = register - 1;
        byte[] body = new byte[7 + data.length];
        body[0] = SLAVE_ADDRESS;
        body[1] = func;
        body[2] = (byte) (address >> 8);
        body[3] = (byte) address;
        body[4] = (byte) (quantity >> 8);
        body[5] = (byte) quantity;
        body[6] = (byte) data.length;
        System.arraycopy(data, 0, body, 7, data.length);
        return appendCrc(body);
    }

    // Appends CRC-16/MODBUS, low byte first
    private static byte[] appendCrc(byte[] body) {
        // The checksum covers every body byte, header and data alike.
        int crc = Crc16.compute(body);
        byte[] frame = new byte[body.length + 2];
        System.arraycopy(body, 0, frame, 0, body.length);
        // Low byte first, unlike the fields above: a CRC of 0x1234 ends the frame with 34 12.
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >> 8);
        return frame;
    }
}
