/*
 * Callback receiving a wheel view and the position of its selected item.
 */
package app.wheel;

import com.codbking.widget.view.WheelView;

public interface WheelItemListener {
    void onItemSelected(WheelView view, int position);
}
