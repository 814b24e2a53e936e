// Stand-in: a small working replacement of FastBle (com.clj.fastble:FastBleLib), which no registry
// this project reaches serves; written from this project's callers, only the members they use.
package exception;

/**
 * Stand-in for the BLE library's exception type (FastBle-like), written from this project's
 * callers: a failed BLE operation, described in text for the log.
 */
public class BleException {
    private final String description;

    public BleException(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return "BleException{" + description + "}";
    }
}
