/*
 * Immutable pair that carries a meter reply over the event bus, so a subscriber can tell which
 * request a reply belongs to.
 */
package model;

/**
 * A meter reply as posted on the event bus: the command tag it answers (such as "EM?" or a
 * register number) and the reply data.
 */
public class BleMessage {
    private final String command;
    private final String data;

    public BleMessage(String command, String data) {
        this.command = command;
        this.data = data;
    }

    public String getCommand() {
        return command;
    }

    public String getData() {
        return data;
    }
}
