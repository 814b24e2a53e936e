/*
 * Mutable description of one register to read, together with the display settings that match
 * ParamItem's like-named fields (title, units, options, divisor, flags). Its address corresponds
 * to ParamItem.command. All fields are public and are set once by the constructor.
 */
package model;

/**
 * A queued parameter read: the register to read and how its reply is turned into a
 * {@link ParamItem}.
 */
public class CommandItem {
    /** The register to read. */
    public int address;
    public String title;
    /** The data type; 5, 6 and 7 are shown as received. */
    public int type;
    public boolean hasUnit;
    public boolean hasSecondUnit;
    public int unit;
    public int secondUnit;
    public String[] options;
    /**
     * The raw reading is divided by this for display, as in ParamItem; for example, 235 with
     * divisor 10 reads 23.5.
     */
    public int divisor;
    public boolean editable;
    /** The single-register flag the read frame is built with. */
    public boolean commandFlag;
    public boolean showAsInteger;
    public boolean signed;

    public CommandItem(int address, String title, int type, boolean hasUnit, boolean hasSecondUnit, int unit,
                       int secondUnit, String[] options, int divisor, boolean editable, boolean commandFlag,
                       boolean showAsInteger, boolean signed) {
        this.address = address;
        this.title = title;
        this.type = type;
        this.hasUnit = hasUnit;
        this.hasSecondUnit = hasSecondUnit;
        this.unit = unit;
        this.secondUnit = secondUnit;
        this.options = options;
        this.divisor = divisor;
        this.editable = editable;
        this.commandFlag = commandFlag;
        this.showAsInteger = showAsInteger;
        this.signed = signed;
    }
}
