/*
 * Serializable carrier for one parameter, so a whole row can be put into an Intent as an extra and
 * read back by the editor screen. Fields are public and mutable. For option parameters, value
 * holds the display text rather than the raw reading. command, commandFlag and type hold what the
 * read and write frames are built from.
 */
package model;

import java.io.Serializable;

/**
 * A meter parameter as listed on a parameter page and handed to its editor in an Intent.
 */
public class ParamItem implements Serializable {
    /**
     * Fixed, so serialization does not depend on a class hash computed from the fields.
     */
    private static final long serialVersionUID = 1L;

    public String title;
    /** The value as shown: the raw reading, or the option text for option parameters. */
    public String value;
    /** Whether the unit is shown after the value. */
    public boolean hasUnit;
    /** Whether the second unit is shown after the unit, joined with "/". */
    public boolean hasSecondUnit;
    public int unit;
    public int secondUnit;
    /** The register the parameter is read from and written to. */
    public int command;
    /** The option texts, or null for a number. */
    public String[] options;
    /** The raw number is divided by this for display. */
    public int divisor;
    public boolean editable;
    /** The single-register flag the read and write frames are built with. */
    public boolean commandFlag;
    /** Whether the raw value is shown as a whole number. */
    public boolean showAsInteger;
    public boolean signed;
    /** The data type; 5, 6 and 7 are shown as received. */
    public int type;

    public ParamItem(String title, String value, boolean hasUnit, boolean hasSecondUnit, int unit, int secondUnit,
                     int command, String[] options, int divisor, boolean editable, boolean commandFlag,
                     boolean showAsInteger, boolean signed, int type) {
        this.title = title;
        this.value = value;
        this.hasUnit = hasUnit;
        this.hasSecondUnit = hasSecondUnit;
        this.unit = unit;
        this.secondUnit = secondUnit;
        this.command = command;
        this.options = options;
        this.divisor = divisor;
        this.editable = editable;
        this.commandFlag = commandFlag;
        this.showAsInteger = showAsInteger;
        this.signed = signed;
        this.type = type;
    }
}
