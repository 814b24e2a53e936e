/*
 * Callback that receives the DialogBuilder itself and the chosen index.
 */
package dialog;

/**
 * Receives the choice made in a {@link DialogBuilder}: the index of the tapped item, or -1 when
 * the dialog was cancelled.
 */
public interface DialogListener {
    void onItemClick(Object dialog, int index);
}
