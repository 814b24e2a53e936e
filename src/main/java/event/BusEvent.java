/*
 * Immutable bus message; subscribers tell events apart by code and read the payload typed as the
 * poster created it.
 */
package event;

/**
 * An event posted on the event bus: an int code that tells what happened, and an optional
 * payload.
 */
public class BusEvent<T> {
    private final int code;
    private final T data;

    /**
     * The payload is null for code-only events.
     */
    public BusEvent(int code) {
        this(code, null);
    }

    public BusEvent(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
