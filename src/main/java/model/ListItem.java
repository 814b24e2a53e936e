/*
 * Option row whose text is fixed; the checked flag is its only mutable state and is changed with
 * setChecked as the selection moves.
 */
package model;

/**
 * An option row of a picker: its text and whether it is the chosen one.
 */
public class ListItem {
    private final String text;
    private boolean checked;

    public ListItem(String text, boolean checked) {
        this.text = text;
        this.checked = checked;
    }

    public String getText() {
        return text;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
