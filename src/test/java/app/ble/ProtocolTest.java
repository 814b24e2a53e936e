/*
 * Runs the app's frame builders and reply parsers on the JVM under Robolectric, which supplies the
 * application whose preferences AppSettings needs. Frames and 32-bit values depend on the stored
 * byte order. Helpers build replies the way the meter would, with a CRC appended low byte first,
 * so parsing is checked against frames made apart from the parser. Some tests build write frames
 * and then feed parts of them back as replies, checking that building and parsing agree.
 */
package app.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelsanix.snr.CApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import settings.AppSettings;

/**
 * The meter protocol rules: CRC, frames built for the meter, and replies parsed from it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {
    /** Position in the big-endian value of each received byte, per byte order 0 to 3. */
    private static final int[][] RECEIVED = {{3, 2, 1, 0}, {2, 3, 0, 1}, {1, 0, 3, 2}, {0, 1, 2, 3}};

    @Before
    public void setUp() {
        // setByteOrder in the tests needs the preferences field that init sets, or it would hit
        // null.
        AppSettings.getInstance().init(RuntimeEnvironment.getApplication());
    }

    private static byte[] bytes(String hex) {
        return HexUtil.hexStringToBytes(hex);
    }

    /** A meter reply: the spaced hex of body followed by its CRC, low byte first. */
    private static String reply(byte[] body) {
        // Example: a CRC of 0x4B37 would be appended as 37 then 4B.
        int crc = Crc16.compute(body);
        byte[] frame = Arrays.copyOf(body, body.length + 2);
        frame[body.length] = (byte) crc;
        frame[body.length + 1] = (byte) (crc >> 8);
        return HexUtil.formatHexString(frame);
    }

    /** A read reply carrying the big-endian value as the meter sends it in byte order. */
    private static String readReply(byte[] bigEndian, int order) {
        // Seven bytes: 0x01, 0x04, the count 4 of value bytes, then the four value bytes.
        byte[] body = new byte[7];
        body[0] = 0x01;
        body[1] = 0x04;
        body[2] = 4;
        for (int i = 0; i < 4; i++) {
            // Example: order 1 with big-endian 12 34 56 78 takes positions 2, 3, 0, 1 and sends 56
            // 78 12 34; order 3 sends the bytes unchanged.
            body[3 + i] = bigEndian[RECEIVED[order][i]];
        }
        return reply(body);
    }

    @Test
    public void crcAndHexFormat() {
        // The expected CRC is for the nine ASCII digits; formatHexString gives uppercase bytes
        // separated by spaces, and toHexString gives the same without spaces.
        assertEquals(0x4B37, Crc16.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        assertEquals("01 04 00 00 00 01 31 CA", HexUtil.formatHexString(bytes("01040000000131ca")));
        assertEquals("0A0BFF", HexUtil.toHexString(new byte[]{0x0A, 0x0B, (byte) 0xFF}));
        assertEquals("1F", BleCommands.intToHexString(31));
        // format rounds or pads to the given number of decimals and keeps the sign.
        assertEquals("1.50", NumberFormatter.format(1.5, 2));
        assertEquals("-0.333", NumberFormatter.format(-1 / 3.0, 3));
    }

    @Test
    public void readFrames() {
        // register 1 goes out as address 0; quantity from flag and count
        assertArrayEquals(bytes("01 04 00 00 00 01 31 CA"),
                BleCommands.buildCommand((byte) 4, 1, true, 0));
        // Same register as above but without the single-register flag, so the quantity becomes 2
        // and the CRC changes.
        assertArrayEquals(bytes("01 04 00 00 00 02 71 CB"), BleCommands.buildRead((byte) 4, 1));
        // A register number of 1f builds the same frame as the int 1.
        assertArrayEquals(BleCommands.buildRead((byte) 4, 1), BleCommands.buildFloatRead((byte) 4, 1f));
        // Register 209 goes out as address 00 D0 (208) with the given count 7; the first 17
        // characters are the six header bytes in spaced form, so the CRC is not compared.
        assertEquals("01 04 00 D0 00 07", HexUtil.formatHexString(
                BleCommands.buildCommand((byte) 4, 209, false, 7)).substring(0, 17));
        assertArrayEquals(bytes("01 41 C0 10"), BleCommands.readVersionCommand());
    }

    @Test
    public void writeFrames() {
        // Order 3 sends 32-bit values as they are, so 0x12345678 appears as 12 34 56 78.
        AppSettings.getInstance().setByteOrder(3);
        assertArrayEquals(bytes("01 10 00 00 00 02 04 12 34 56 78 88 9B"),
                BleCommands.buildWriteCommand((byte) 0x10, 1, 0x12345678, false));
        // With the single-register flag, the quantity is 1, the byte count is 2 and -2 goes out as
        // FF FE; the 26 characters cover nine bytes, leaving out the CRC.
        assertEquals("01 10 00 01 00 01 02 FF FE", HexUtil.formatHexString(
                BleCommands.buildWriteCommand((byte) 0x10, 2, -2, true)).substring(0, 26));
        // The text "12" goes out as the character codes 31 32, padded with zeros to 2 registers (4
        // bytes) at address 00 D7 for register 216.
        assertArrayEquals(bytes("01 10 00 D7 00 02 04 31 32 00 00 10 26"),
                BleCommands.buildDataPacket((byte) 0x10, 216, "12", 2f, false));
        // With the flag true, the digits go out as the values 01 02 03 instead, padded to 3
        // registers (6 bytes) at address 00 D9.
        assertArrayEquals(bytes("01 10 00 D9 00 03 06 01 02 03 00 00 00 4A 53"),
                BleCommands.buildDataPacket((byte) 0x10, 218, "123", 3f, true));
    }

    @Test
    public void checksum() {
        // Register 300 goes out as address 01 2B; the altered copy below changes it to 01 2C but
        // keeps the old CRC, so that copy must fail verification.
        String good = HexUtil.formatHexString(BleCommands.buildRead((byte) 4, 300));
        assertTrue(BleDataUtils.verifyChecksum(good));
        assertTrue(BleDataUtils.verifyChecksum(reply(bytes("01 04 02 00 05"))));
        assertTrue(BleDataUtils.verifyChecksum("01 04 02 00 41 79 00"));
        assertFalse(BleDataUtils.verifyChecksum(good.replace("01 04 01 2B", "01 04 01 2C")));
        assertFalse(BleDataUtils.verifyChecksum("01 04 02 00 05 B8 F3"));
    }

    @Test
    public void parseRepliesInEveryByteOrder() {
        // Each order is stored before parsing, so parseByModel reads the same order that readReply
        // used to arrange the bytes.
        for (int order = 0; order < 4; order++) {
            AppSettings.getInstance().setByteOrder(order);
            String m = "order " + order;
            assertEquals(m, String.valueOf((float) Math.PI),
                    BleDataUtils.parseByModel(readReply(bytes("40490FDB"), order), 1));
            assertEquals(m, "305419896",
                    BleDataUtils.parseByModel(readReply(bytes("12345678"), order), 2));
            // Models 3, 5 and 7 give the same result in every order, so the byte order applies
            // only to 4-byte readings: one register as a signed number, text as received, and each
            // byte in decimal (18 is 24, 1F is 31).
            assertEquals(m, "-2", BleDataUtils.parseByModel(reply(bytes("01 04 02 FF FE")), 3));
            assertEquals(m, "Q53B", BleDataUtils.parseByModel(reply(bytes("01 04 04 51 35 33 42")), 5));
            assertEquals(m, "24-5-31 12:0:9",
                    BleDataUtils.parseByModel(reply(bytes("01 04 06 18 05 1F 0C 00 09")), 7));
            // a two-register write in this order reads back as the same value
            byte[] write = BleCommands.buildWriteCommand((byte) 0x10, 150, -123456, false);
            // Bytes 7 to 10 of the write frame are the value bytes after the seven header bytes;
            // copied into a read reply, they must parse back to the written value.
            byte[] body = new byte[]{1, 4, 4, write[7], write[8], write[9], write[10]};
            assertEquals(m, "-123456", BleDataUtils.parseByModel(reply(body), 2));
        }
    }

    @Test
    public void writeEchoAndVersion() {
        byte[] write = BleCommands.buildWriteCommand((byte) 0x10, 216, 7, true);
        // The echo is the first six bytes of the write frame (address, function, register,
        // quantity) plus a new CRC.
        String echo = reply(Arrays.copyOf(write, 6));
        assertTrue(BleDataUtils.verifyChecksum(echo));
        // matchesIndex accepts the register the echo was written for, 216, and rejects the next
        // one.
        assertTrue(BleDataUtils.matchesIndex(echo, 216));
        assertFalse(BleDataUtils.matchesIndex(echo, 217));
        // One exact version string maps to its own enum value, while "Q53J1050" maps to
        // METER_VER_Q53J_LATEST.
        assertEquals(CApplication.MeterVersion.METER_VER_Q53J1011, BleDataUtils.getMeterVersion("Q53J1011"));
        assertEquals(CApplication.MeterVersion.METER_VER_Q53J_LATEST, BleDataUtils.getMeterVersion("Q53J1050"));
    }
}
