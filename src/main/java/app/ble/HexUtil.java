/*
 * Converts between byte arrays and the hex text in which frames are shown, compared and reordered.
 * Both formatters map each byte to its two nibbles through a 16-entry digit table, and
 * hexStringToBytes turns either form back into bytes.
 */
package app.ble;

/**
 * Hex text for frames. formatHexString gives the spaced form "01 04 02 00 05 B8 F3" that
 * BleDataUtils parses by fixed character offsets.
 */
public class HexUtil {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Uppercase, two digits a byte, bytes separated by single spaces; null or empty gives "".
     */
    public static String formatHexString(byte[] data) {
        if (data == null || data.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (int i = 0; i < data.length; i++) {
            // The separator goes before every byte but the first, so there is no trailing space
            // and n bytes give 3n - 1 characters: 7 bytes give 20.
            if (i > 0) {
                sb.append(' ');
            }
            // The mask undoes sign extension: byte 0xB8 is -72, -72 >> 4 is -5, and its low four
            // bits 0xB select 'B'.
            sb.append(DIGITS[(data[i] >> 4) & 0x0F]);
            sb.append(DIGITS[data[i] & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Uppercase, two digits a byte, without separators: {0x01, 0x04} gives "0104".
     */
    public static String toHexString(byte[] data) {
        // Unlike formatHexString, an empty array is not special-cased here; it simply produces ""
        // from the loop.
        if (data == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(DIGITS[(b >> 4) & 0x0F]);
            sb.append(DIGITS[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Reads pairs of hex digits in either case; spaces are skipped and an odd trailing digit is
     * ignored. Example: "01 04" and "0104" both give {0x01, 0x04}.
     */
    public static byte[] hexStringToBytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        String s = hex.replace(" ", "");
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(i * 2), 16);
            int lo = Character.digit(s.charAt(i * 2 + 1), 16);
            // For "B8", hi is 11 and lo is 8, giving 0xB8; the cast keeps the result to one byte.
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }
}
