/*
 * Builds toasts either with the system look or with a custom rounded TextView whose background
 * colour shows the outcome. The padding and the corner radius both come from one 12 dp value.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts: a plain short one, and a status one whose colour tells success from failure.
 */
public class ToastUtil {
    /**
     * These are ARGB ints; the E0 alpha byte makes both backgrounds slightly transparent.
     */
    private static final int COLOR_OK = 0xE02E7D32;
    private static final int COLOR_FAIL = 0xE0C62828;

    public static void show(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Status toast: green background when ok, red when not.
     *
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void show(Context context, String text, int duration, boolean ok) {
        // makeText still supplies the toast and its duration; its default view is replaced by
        // setView below.
        Toast toast = Toast.makeText(context, text, duration);

        // Example: at density 2.0, 12 dp becomes 24 px, used as the corner radius and vertical
        // padding, while the sides get 48 px.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        GradientDrawable background = new GradientDrawable();
        background.setColor(ok ? COLOR_OK : COLOR_FAIL);
        background.setCornerRadius(padding);

        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setGravity(Gravity.CENTER);
        view.setPadding(padding * 2, padding, padding * 2, padding);
        view.setBackground(background);
        toast.setView(view);
        toast.show();
    }
}
