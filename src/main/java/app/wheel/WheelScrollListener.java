/*
 * Callback pair receiving a wheel view when its scrolling starts and finishes.
 */
package app.wheel;

import com.codbking.widget.view.WheelView;

public interface WheelScrollListener {
    void onScrollingStarted(WheelView view);

    void onScrollingFinished(WheelView view);
}
