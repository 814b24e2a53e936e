/*
 * Carries everything one queued read needs, both to send the request and to interpret its reply.
 * All fields are public and are filled by the constructors.
 */
package bean;

/**
 * A queued read of the live readings page: the register, how its reply is parsed and shown, and
 * for float-addressed reads the float register and bit index.
 */
public class BlePollItem {
    /**
     * The int register; for float-addressed reads the register is held in floatCommand instead.
     */
    public int command;
    /** The row label, or null for a poll that only updates an existing row. */
    public String label;
    /** Whether the reply makes or updates a row; otherwise it only sets a unit name. */
    public boolean showInList;
    public int dataType;
    public boolean showUnit;
    public boolean showSecondUnit;
    public int unit;
    public int secondUnit;
    /** Texts for the raw values 0, 1, ..., or null for a number. */
    public String[] states;
    public boolean isFloat;
    public float floatCommand;
    public int decimals;
    /**
     * Stays 0 unless the longer constructor sets it.
     */
    public int bitIndex;

    /**
     * Stores every argument as given; bitIndex keeps its default of 0 here.
     */
    public BlePollItem(int command, String label, boolean showInList, int dataType, boolean showUnit,
                       boolean showSecondUnit, int unit, int secondUnit, String[] states, boolean isFloat,
                       float floatCommand, int decimals) {
        this.command = command;
        this.label = label;
        this.showInList = showInList;
        this.dataType = dataType;
        this.showUnit = showUnit;
        this.showSecondUnit = showSecondUnit;
        this.unit = unit;
        this.secondUnit = secondUnit;
        this.states = states;
        this.isFloat = isFloat;
        this.floatCommand = floatCommand;
        this.decimals = decimals;
    }

    public BlePollItem(int command, String label, boolean showInList, int dataType, boolean showUnit,
                       boolean showSecondUnit, int unit, int secondUnit, String[] states, boolean isFloat,
                       float floatCommand, int decimals, int bitIndex) {
        this(command, label, showInList, dataType, showUnit, showSecondUnit, unit, secondUnit, states, isFloat,
                floatCommand, decimals);
        // Set after the delegated call, which leaves every other field as the shorter constructor
        // fills it.
        this.bitIndex = bitIndex;
    }
}
