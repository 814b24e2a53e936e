/*
 * Callback that decides, one index at a time, which item views are kept.
 */
package app.wheel;

/**
 * Tells ViewRecycler.recycleItems which item indexes are still shown; the others' views are
 * recycled.
 */
public interface ItemVisibilityCheck {
    boolean isVisible(int itemIndex);
}
