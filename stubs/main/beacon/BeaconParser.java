// Stand-in: a small working replacement of BluetoothKit (com.inuker.bluetooth:library), which no
// registry this project reaches serves; written from this project's callers, only the members they
// use.
package beacon;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for BluetoothKit's BeaconParser, written from this project's callers: splits an LE scan
 * record into its advertisement records ([length][type][data], length counting type and data).
 */
public class BeaconParser {
    private final List<Record> records = new ArrayList<>();

    /** A zero length (the padding after the last record) or a record cut short ends the parse. */
    public BeaconParser(byte[] scanRecord) {
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            byte[] data = new byte[length - 1];
            System.arraycopy(scanRecord, index + 2, data, 0, data.length);
            records.add(new Record(length, type, data));
            index += 1 + length;
        }
    }

    /** One line per record, e.g. "@Len = 02, @Type = 0x01 -> 06". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Record record : records) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(String.format("@Len = %02X, @Type = 0x%02X -> ", record.length, record.type));
            for (byte b : record.data) {
                sb.append(String.format("%02X", b & 0xFF));
            }
        }
        return sb.toString();
    }

    private static class Record {
        final int length;
        final int type;
        final byte[] data;

        Record(int length, int type, byte[] data) {
            this.length = length;
            this.type = type;
            this.data = data;
        }
    }
}
