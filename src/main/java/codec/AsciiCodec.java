/*
 * Converts between text and bytes using US-ASCII in both directions.
 */
package codec;

import java.nio.charset.Charset;

/**
 * Text commands and replies of the meter (EM?, EMON, ...) are plain ASCII.
 */
public class AsciiCodec {
    private static final Charset ASCII = Charset.forName("US-ASCII");

    public static String bytesToString(byte[] bytes) {
        return new String(bytes, ASCII);
    }

    /**
     * Characters outside ASCII encode as '?', and bytes above 0x7F decode as the replacement
     * character.
     */
    public static byte[] stringToBytes(String text) {
        return text.getBytes(ASCII);
    }
}
