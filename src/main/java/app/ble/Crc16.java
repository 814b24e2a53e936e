/*
 * Computes, bit by bit and without a lookup table, the checksum that BleCommands appends to every
 * outgoing frame.
 */
package app.ble;

/**
 * CRC-16/MODBUS: initial value 0xFFFF, reflected polynomial 0xA001, no final XOR. Frames carry
 * the result low byte first.
 */
public class Crc16 {

    public static int compute(byte[] bytes) {
        int crc = 0xFFFF;
        for (byte b : bytes) {
            // The mask stops a negative byte from setting the high bits of crc.
            crc ^= (b & 0xFF);
            for (int i = 0; i < 8; i++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc >>= 1;
                }
            }
        }
        return crc;
    }
}
