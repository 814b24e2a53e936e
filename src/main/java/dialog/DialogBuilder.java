/*
 * Wraps an AlertDialog behind one callback: each tap, cancel-button press or cancel reaches the
 * listener through report, with an index or -1. The two item arrays are merged at construction.
 * The AlertDialog is created lazily and kept, and show, dismiss and isShowing all act on that one
 * instance. The nested Builder covers the plain-list case and always passes no message and no
 * destructive items.
 */
package dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.Window;

/**
 * A dialog that shows either a list of items or, when there are none, a plain message (used as a
 * "searching..." or "connecting..." notice). A tapped item reports its index to the listener; the
 * cancel button, back or a tap outside reports -1. The dialog is built on the first show() and
 * can be shown and dismissed again any number of times.
 */
public class DialogBuilder {

    public enum DialogStyle {
        /** Shown at the bottom of the screen. */
        ActionSheet,
        /** Shown in the middle of the screen. */
        Alert
    }

    private final String title;
    private final String msg;
    private final String cancel;
    private final String[] items;
    private final Context context;
    private final DialogStyle style;
    private final DialogListener listener;
    /**
     * Null until the first show(); after that it is reused, so the texts and listener fixed in the
     * constructor apply every time.
     */
    private AlertDialog dialog;

    /**
     * The destructive items come first in the list, then the others; an item's index is its
     * position in that joined list. Any of the texts and arrays may be null.
     */
    public DialogBuilder(String title, String msg, String cancel, String[] destructive, String[] others,
                         Context context, DialogStyle style, DialogListener listener) {
        this.title = title;
        this.msg = msg;
        this.cancel = cancel;
        // Joining here means items is never null, even when both arrays are.
        this.items = join(destructive, others);
        this.context = context;
        this.style = style;
        this.listener = listener;
    }

    private static String[] join(String[] first, String[] second) {
        // Example: destructive {"Delete"} and others {"Edit","Copy"} give
        // {"Delete","Edit","Copy"}, so tapping Copy reports index 2; two nulls give an empty
        // array.
        int firstLength = first == null ? 0 : first.length;
        int secondLength = second == null ? 0 : second.length;
        String[] joined = new String[firstLength + secondLength];
        if (firstLength > 0) {
            System.arraycopy(first, 0, joined, 0, firstLength);
        }
        if (secondLength > 0) {
            System.arraycopy(second, 0, joined, firstLength, secondLength);
        }
        return joined;
    }

    private AlertDialog create() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title);
        // With at least one item the list replaces the message; msg is shown only when there are
        // none.
        if (items.length > 0) {
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    report(which);
                }
            });
        } else {
            builder.setMessage(msg);
        }
        // Without cancel text there is no button, but back and an outside tap still report -1
        // through the cancel listener below.
        if (cancel != null) {
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    report(-1);
                }
            });
        }
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                report(-1);
            }
        });
        AlertDialog created = builder.create();
        // Gravity is set on the created window before the first show, so an ActionSheet appears at
        // the bottom from the start.
        if (style == DialogStyle.ActionSheet) {
            Window window = created.getWindow();
            if (window != null) {
                window.setGravity(Gravity.BOTTOM);
            }
        }
        return created;
    }

    /**
     * Passes this DialogBuilder, not the AlertDialog, so the listener can call dismiss or show on
     * it.
     */
    private void report(int index) {
        if (listener != null) {
            listener.onItemClick(this, index);
        }
    }

    /** Shows the dialog; does nothing while it is already showing. */
    public void show() {
        if (dialog == null) {
            dialog = create();
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    /** Closes the dialog; does nothing when it is not showing. */
    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Builds a list dialog step by step. The items become the dialog's list; the cancel text, when
     * set, becomes its cancel button.
     */
    public static class Builder {
        private Context context;
        private String title;
        /**
         * Alert unless setStyle chooses otherwise.
         */
        private DialogStyle style = DialogStyle.Alert;
        private String[] items;
        private DialogListener listener;
        private String cancelText;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setStyle(DialogStyle style) {
            this.style = style;
            return this;
        }

        public Builder setItems(String[] items) {
            this.items = items;
            return this;
        }

        public Builder setOnItemClickListener(DialogListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public DialogBuilder build() {
            // The items go in as the others array, so their indices are their list positions from
            // 0; with no items set, the dialog shows the title with no message, since msg is null.
            return new DialogBuilder(title, null, cancelText, null, items, context, style, listener);
        }
    }
}
