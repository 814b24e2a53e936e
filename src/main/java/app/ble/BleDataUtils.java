/*
 * Helpers that turn the space-separated hex replies from BleClient into values: checksum and index
 * checks, payload extraction and decoding by model, bit and byte-order handling, stream reading,
 * and lookups from version strings and unit codes to enum values and labels. Each method stands
 * alone; the payload parsers share one framing rule, cutting a fixed number of leading bytes and
 * the last two bytes before decoding the rest.
 */
package app.ble;

import android.text.TextUtils;
import android.util.Log;

import com.pelsanix.snr.CApplication;

import settings.AppSettings;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;


public class BleDataUtils {
    // The last four hex digits carry the CRC of the preceding bytes
    public static boolean verifyChecksum(String source) {
        // Spaces are removed so the string is bare hex digits. The computed CRC is formatted by
        // intToHex, low byte first, so a CRC of 0x1234 must appear as "3412". Input with fewer
        // than four hex digits makes substring throw.
        String hex = source.replace(" ", "");

        String receiveCommand = hex.substring(0, hex.length() - 4);
        String crc16 = hex.substring(hex.length() - 4);
        int calcCheckCode = Crc16.compute(HexUtil.hexStringToBytes(receiveCommand));
        return crc16.equalsIgnoreCase(intToHex(calcCheckCode));
    }


    /**
     * Reads hex digits 4 to 7, the third and fourth bytes, as one number and compares it with
     * length - 1; for "01 03 00 04 10 ..." the value is 4, which matches a length of 5. Fewer than
     * ten hex digits (five bytes) returns false.
     */
    public static boolean matchesIndex(String source, int length) {
        String hex = source.replace(" ", "");
        if (hex.length() < 10) {
            return false;
        }
        int addr = Integer.parseInt(hex.substring(4, 8), 16);
        return addr == Integer.parseInt(Integer.toHexString(length - 1), 16);
    }


    /**
     * Turns each pair of hex digits into a byte and decodes the bytes with the platform default
     * charset, so "4142" gives "AB"; digits are looked up in an uppercase table, and an odd
     * trailing digit is ignored.
     */
    public static String hexToString(String hexValue) {
        char[] charList = hexValue.toCharArray();
        int len = hexValue.length() / 2;
        byte[] byteList = new byte[len];
        for (int i = 0; i < byteList.length; ++i) {
            int high = "0123456789ABCDEF".indexOf(charList[i * 2]) * 16;
            byteList[i] = (byte) (high + "0123456789ABCDEF".indexOf(charList[i * 2 + 1]));
        }
        return new String(byteList);
    }

    // Writes the 16-bit value low byte first, two hex digits per byte
    public static String intToHex(int n) {
        StringBuilder sb = new StringBuilder();
        // Always both bytes, so a CRC with a zero high byte keeps four digits: 0x0005 gives "0500".
        for (int i = 0; i < 2; i++) {
            String s = Integer.toString(n & 0xff, 16);
            // Integer.toString drops leading zeros, so a one-digit byte is padded: 5 becomes "05".
            if ((s.length() & 1) == 1) {
                s = '0' + s;
            }
            sb.append(s);
            n >>= 8;
        }
        return sb.toString();
    }

    public static CApplication.MeterVersion getMeterVersion(String version) {
        // The exact strings are tested before the family checks below, because each exact string
        // also contains its family prefix and would otherwise fall into a family's latest value.
        if (version.equals("Q53B1000")) {
            return CApplication.MeterVersion.METER_VER_Q53B1000;
        } else if (version.equals("Q53B1001")) {
            return CApplication.MeterVersion.METER_VER_Q53B1001;
        } else if (version.equals("Q53B1002")) {
            return CApplication.MeterVersion.METER_VER_Q53B1002;
        } else if (version.equals("Q53B1003")) {
            return CApplication.MeterVersion.METER_VER_Q53B1003;
        } else if (version.equals("Q53B1010")) {
            return CApplication.MeterVersion.METER_VER_Q53B1010;
        } else if (version.equals("Q53B1020")) {
            return CApplication.MeterVersion.METER_VER_Q53B1020;
        } else if (version.equals("Q53B1030")) {
            return CApplication.MeterVersion.METER_VER_Q53B1030;
        } else if (version.equals("Q53B1031")) {
            return CApplication.MeterVersion.METER_VER_Q53B1031;
        } else if (version.equals("Q53J1000")) {
            return CApplication.MeterVersion.METER_VER_Q53J1000;
        } else if (version.equals("Q53J1010")) {
            return CApplication.MeterVersion.METER_VER_Q53J1010;
        } else if (version.equals("Q53J1011")) {
            return CApplication.MeterVersion.METER_VER_Q53J1011;
        } else if (version.equals("Q53J1012")) {
            return CApplication.MeterVersion.METER_VER_Q53J1012;
        } else if (version.equals("Q53J1020")) {
            return CApplication.MeterVersion.METER_VER_Q53J1020;
        } else if (version.equals("Q53J1030")) {
            return CApplication.MeterVersion.METER_VER_Q53J1030;
        } else if (version.equals("Q53J1031")) {
            return CApplication.MeterVersion.METER_VER_Q53J1031;
        } else if (version.equals("Q53J1040")) {
            return CApplication.MeterVersion.METER_VER_Q53J1040;
        } else if (version.equals("Q53J1041")) {
            return CApplication.MeterVersion.METER_VER_Q53J1041;
        } else if (version.contains("Q53B")) {
            return CApplication.MeterVersion.METER_VER_Q53B_LATEST;
        } else if (version.contains("Q53J")) {
            return CApplication.MeterVersion.METER_VER_Q53J_LATEST;
        } else if (version.contains("Q70F")) {
            return CApplication.MeterVersion.METER_VER_Q70F_LATEST;
        } else if (version.contains("Q80F")) {
            return CApplication.MeterVersion.METER_VER_Q70F_LATEST;
        }
        return CApplication.MeterVersion.METER_VER_NONE;
    }


    /**
     * Cuts the first nine characters and the last six, which drops three leading bytes and two
     * trailing bytes when bytes are two digits separated by single spaces, as in "01 03 04 11 22
     * 33 44 AB CD" giving "11 22 33 44". The model then picks the decoding.
     */
    public static String parseByModel(String string, int model) {
        Log.d("hhhada", string);
        String str = string.substring(9, string.length() - 6);
        Log.d("hhhada", str + "   modle:" + model);
        String[] subArray = str.split(" ");
        StringBuilder sb = new StringBuilder();

        switch (model) {
            case 1:
                // Model 1 reads four bytes as IEEE float bits in the configured order; with order
                // 3, "3F 80 00 00" gives 0x3F800000 and the result "1.0".
                appendByOrder(AppSettings.getInstance().getByteOrder(), subArray, sb);
                if (TextUtils.isEmpty(sb.toString())) {
                    return "";
                } else {
                    Log.d("getStringAsRule", sb.toString());
                    int bits = hexToInt(sb.toString());
                    float f = Float.intBitsToFloat(bits);
                    Log.d("getStringAsRule", f + "");
                    return String.valueOf(f);
                }
            case 2:
                // Model 2 reads four ordered bytes as an int when more than two bytes are present;
                // otherwise it falls through to the signed short below.
                if (subArray.length > 2) {
                    appendByOrder(AppSettings.getInstance().getByteOrder(), subArray, sb);
                    if (TextUtils.isEmpty(sb.toString())) {
                        return "";
                    } else {
                        return String.valueOf(hexToInt(sb.toString()));
                    }
                }
                break;
            case 3:
                break;
            case 4:
                // Model 4 gives "1" only when the first two bytes are "00 08", and "0" for
                // anything else.
                sb.append(subArray[0]);
                sb.append(subArray[1]);

                if (TextUtils.isEmpty(sb.toString())) {
                    return "";
                } else {
                    try {
                        if ("0008".equals(sb.toString())) {
                            return String.valueOf(1);
                        }
                    } catch (Exception e) {
                    }
                }
                return "0";
            case 5:

                Log.d("BleDetailCmdHHHHHHH", str);
                // Model 5 joins all bytes and decodes them as text through hexToString.
                for (int i = 0; i < subArray.length; i++) {

                    sb.append(subArray[i]);
                }
                if (TextUtils.isEmpty(sb.toString())) {
                    return "";
                } else {
                    Log.d("BleDetailCmdHHHHHHH", hexToString(sb.toString()));
                    return hexToString(sb.toString());
                }

            case 6:
                Log.d("hhhada", str);
                for (int i = 0; i < subArray.length; i++) {
                    // Model 6 keeps the second digit of each byte, so "01 02 03" gives "123".
                    sb.append(subArray[i].substring(1, 2));
                    Log.d("hhhada", subArray[i].substring(0, 1));
                }
                if (TextUtils.isEmpty(sb.toString())) {
                    return "";
                } else {
                    return sb.toString();
                }

            case 7:
                // Model 7 needs exactly six bytes and prints each in decimal without padding: "18
                // 05 0C 0A 1E 00" gives "24-5-12 10:30:0".
                if (subArray.length == 6) {
                    for (int i = 0; i < subArray.length; i++) {
                        if (i < 2) {
                            sb.append(hexToInt(subArray[i]));
                            sb.append("-");
                        } else if (i == 2) {
                            sb.append(hexToInt(subArray[i]));
                            sb.append(" ");
                        } else if (2 < i && i < 5) {
                            sb.append(hexToInt(subArray[i]));
                            sb.append(":");
                        } else {
                            sb.append(hexToInt(subArray[i]));
                        }
                    }
                    return sb.toString();
                } else {
                    return "00-00-00 00：00：00";
                }
            default:
                return "";
        }

        // Models 2 and 3 end up here: the first two bytes as a signed short
        sb.append(subArray[0]);
        sb.append(subArray[1]);
        Log.d("SHORTAA", sb.toString());

        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        }
        // parseSignedShort throws unless exactly four digits are present, and that case returns
        // "0".
        try {
            return String.valueOf(parseSignedShort(sb.toString()));
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * Same framing as parseByModel, but it cuts twelve leading characters (four bytes) before
     * decoding the rest as text.
     */
    public static String parseStringPayload(String string) {

        Log.d("hhhada", string);
        String str = string.substring(12, string.length() - 6);

        String[] subArray = str.split(" ");
        StringBuilder sb = new StringBuilder();

        Log.d("BleDetailCmdHHHHHHH", str);
        for (int i = 0; i < subArray.length; i++) {

            sb.append(subArray[i]);
        }

        if (TextUtils.isEmpty(sb.toString())) {
            return "";
        } else {
            Log.d("BleDetailCmdHHHHHHH", hexToString(sb.toString()));
            return hexToString(sb.toString());
        }
    }

    public static String getBitAt(String string, int bitIndex) {

        // Uses the same framing as parseByModel and reads only the first two payload bytes.
        String str = string.substring(9, string.length() - 6);

        String[] subArray = str.split(" ");

        String hex = subArray[0] + subArray[1];
        Log.d("blueSendFloatget", hexToInt(hex) + "  hhhh");
        // The cast keeps only the low eight bits, i.e. the second byte, so bitIndex selects bits 0
        // to 7: "00 05" gives "1" for bit 0 and "0" for bit 1.
        byte n0 = (byte) hexToInt(hex);
        Log.d("blueSendFloatget", "getBit:" + getBit(n0, bitIndex) + "                         " +
                "n0:" + (n0 & 0) + "n1:" + (n0 & 1) + "  n2:" + (n0 & 2) +
                " n3:" + (n0 & 4) + " n4:" + (n0 & 8) + " n5:" + (n0 & 16));
        return getBit(n0, bitIndex) == 0 ? "0" : "1";
    }


    /**
     * k ranges from 0 for the lowest bit; the byte widens to int before masking, so bit 7 of 0x80
     * still counts as 1.
     */
    private static int getBit(byte n, int k) {
        return (n & (1 << k)) > 0 ? 1 : 0;
    }


    public static String readUtf8Stream(InputStream inputStream) {

        String string = "";
        try {
            // The first read blocks until a byte arrives, so available() then reports what has
            // already come in; the buffer holds that amount plus the first byte.
            int first = inputStream.read();

            byte[] datas = new byte[inputStream.available() + 1];

            datas[0] = (byte) first;
            inputStream.read(datas, 1, datas.length - 1);

            // On IOException the method returns the empty string it started with.
            string = new String(datas, "utf-8");

        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }

    public static String readHexStream(InputStream inputStream) {

        String string = "";
        try {
            int first = inputStream.read();
            byte[] datas = new byte[inputStream.available() + 1];

            datas[0] = (byte) first;
            inputStream.read(datas, 1, datas.length - 1);


            string = HexUtil.formatHexString(datas);

        } catch (IOException e) {
            e.printStackTrace();
        }
        return string;
    }


    public static int hexToInt(String hexValue) {
        // intValue keeps only the low 32 bits, so an eight-digit value with the top bit set comes
        // out negative: "FFFFFFFF" gives -1, which the float path relies on.
        int numb = new BigInteger(hexValue, 16).intValue();
        Log.d("getStringAsRule", numb + "");
        return numb;
    }

    /**
     * Reads four hex digits as a two's complement 16-bit value: "FFFE" is 65534, its top bit is
     * set, so 65536 is subtracted and the result is -2.
     */
    public static int parseSignedShort(String str) {
        int len = str.length();
        if (len != 4) {
            throw new NumberFormatException("Wrong length: " + len + ", must be 4.");
        } else {
            int theInt = Integer.parseInt(str, 16);
            if ((theInt & 0x8000) > 0) {
                theInt = theInt - 0x10000;
            }
            return theInt;
        }

    }

    /**
     * Maps a unit code to its label; any code without a case returns an empty string, as in the
     * other lookups below.
     */
    public static String getMeasureUnit(short unitVlue) {
        switch (unitVlue) {
            case 0:
                return "L";
            case 1:
                return "m3";
            case 2:
                return "kg";
            case 3:
                return "t";
            case 4:
                return "gal";
            case 5:
                return "Igal";
            default:
                return "";
        }

    }

    public static String getMeasureUnitAlt(short unitVlue) {
        switch (unitVlue) {
            case 0:
                return "L";
            case 1:
                return "m3";
            case 2:
                return "kg";
            case 3:
                return "t";
            case 4:
                return "gal";
            case 5:
                return "Igal";
            default:
                return "";
        }

    }

    public static String getEnergyUnit(short unitValue) {
        switch (unitValue) {
            case 0:
                return "kwh";
            case 1:
                return "mwh";
            case 2:
                return "KJ";
            case 3:
                return "MJ";
            case 4:
                return "GJ";
            default:
                return "";
        }
    }

    public static String getPowerUnit(short unitValue) {
        switch (unitValue) {
            case 0:
                return "kw";
            case 1:
                return "mw";
            case 2:
                return "KJ/h";
            case 3:
                return "MJ/h";
            case 4:
                return "GJ/h";
            default:
                return "";
        }
    }

    public static String getTimeUnit(short unitVlue) {
        switch (unitVlue) {
            case 0:
                return "s";
            case 1:
                return "min";
            case 2:
                return "h";
            default:
                return "";
        }
    }

    // Arranges the four received bytes according to the configured byte order
    public static StringBuilder appendByOrder(int order, String[] strArr, StringBuilder builder) {

        // For received bytes A B C D: order 0 gives DCBA, 1 gives CDAB, 2 gives BADC and 3 keeps
        // ABCD. Any other order appends nothing, so parseByModel returns "". At least four entries
        // are needed.
        switch (order) {
            case 0:
                builder.append(strArr[3]);
                builder.append(strArr[2]);
                builder.append(strArr[1]);
                builder.append(strArr[0]);
                return builder;

            case 1:
                builder.append(strArr[2]);
                builder.append(strArr[3]);
                builder.append(strArr[0]);
                builder.append(strArr[1]);
                return builder;
            case 2:
                builder.append(strArr[1]);
                builder.append(strArr[0]);
                builder.append(strArr[3]);
                builder.append(strArr[2]);
                return builder;
            case 3:
                builder.append(strArr[0]);
                builder.append(strArr[1]);
                builder.append(strArr[2]);
                builder.append(strArr[3]);
                return builder;

        }
        return builder;
    }

}
