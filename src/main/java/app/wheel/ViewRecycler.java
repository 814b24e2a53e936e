/*
 * Holds views taken out of a wheel's item layout in two FIFO pools so they can be handed back for
 * reuse. recycleItems removes children whose item index is not visible. Each removed view goes to
 * the cached pool when its index is in range or the wheel is cyclic, and to the unused pool
 * otherwise. Both pools are created on first use.
 */
package app.wheel;

import android.view.View;
import android.widget.LinearLayout;

import com.codbking.widget.view.WheelView;

import java.util.LinkedList;
import java.util.List;

public class ViewRecycler {
    private List<View> unusedViews;
    private List<View> cachedViews;

    private WheelView wheel;

    public ViewRecycler(WheelView wheel) {
        this.wheel = wheel;
    }

    /**
     * Creates the list when it is still null, so callers must store the returned list back into
     * the field.
     */
    private List<View> addToList(View view, List<View> list) {
        if (list == null) {
            list = new LinkedList<View>();
        }

        list.add(view);
        return list;
    }

    /**
     * Returns null when the pool was never created or is empty; otherwise it removes and returns
     * the oldest view.
     */
    private View pollFirst(List<View> list) {
        View view = null;
        if (list != null && list.size() > 0) {
            view = list.get(0);
            list.remove(0);
        }
        return view;
    }

    /**
     * An index outside 0..count-1 sends the view to unusedViews unless wheel.isCyclic() holds;
     * otherwise a negative index is wrapped by adding count, e.g. -1 with count 5 becomes 4.
     */
    private void recycle(View view, int itemIndex) {
        final int count = wheel.getViewAdapter().getItemsCount();
        if ((itemIndex < 0 || itemIndex >= count) && !wheel.isCyclic()) {
            unusedViews = addToList(view, unusedViews);
        } else {
            while (itemIndex < 0) {
                itemIndex += count;
            }
            int index = itemIndex % count;
            cachedViews = addToList(view, cachedViews);
        }
    }

    public void clearAll() {
        if (cachedViews != null) {
            cachedViews.clear();
        }
        if (unusedViews != null) {
            unusedViews.clear();
        }
    }

    public View getUnusedView() {
        return pollFirst(unusedViews);
    }

    public View getRecycledView() {
        return pollFirst(cachedViews);
    }

    /**
     * i advances only when a child is kept, because removing a child shifts the next one into slot
     * i, while index advances for every child checked. firstItem grows only when the front child
     * is removed, so it returns the item index of the new first child: children for items 10 to 14
     * with 10 and 11 not visible return 12.
     */
    public int recycleItems(LinearLayout layout, int firstItem, ItemVisibilityCheck itemCheck) {
        int index = firstItem;
        for (int i = 0; i < layout.getChildCount(); ) {
            if (!itemCheck.isVisible(index)) {
                recycle(layout.getChildAt(i), index);
                layout.removeViewAt(i);
                if (i == 0) {
                    ++firstItem;
                }
            } else {
                ++i;
            }
            ++index;
        }
        return firstItem;
    }
}
