/*
 * Callback receiving a wheel view with its old and new integer values.
 */
package app.wheel;

import com.codbking.widget.view.WheelView;

public interface WheelChangedListener {
    void onChanged(WheelView view, int oldValue, int newValue);
}
