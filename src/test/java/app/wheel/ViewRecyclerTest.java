/*
 * Checks ViewRecycler against a real WheelView under Robolectric. The helper fills a LinearLayout
 * with five item views and asks recycleItems to strip every view the predicate does not keep. The
 * test then sees which stripped views getUnusedView hands back and which getRecycledView does. The
 * wheel's cyclic flag decides where an index outside 0..4 goes, so the same layout is run once per
 * flag.
 */
package app.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.codbking.widget.view.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ViewRecycler takes the hidden item views out of a wheel's layout and hands them back. */
@RunWith(RobolectricTestRunner.class)
public class ViewRecyclerTest {

    /** Item views for indexes first.., of a wheel of 5 items; items 1 and 2 stay visible. */
    private static View[] recycle(ViewRecycler recycler, LinearLayout layout, int first) {
        Context context = RuntimeEnvironment.getApplication();
        View[] views = new View[5];
        for (int i = 0; i < views.length; i++) {
            views[i] = new View(context);
            layout.addView(views[i]);
        }
        // With first = -1 the views stand for indexes -1..3, and the predicate keeps indexes 1 and
        // 2 (views[2] and views[3]). The layout must therefore end with two children, views[2]
        // first, and recycleItems must return 1.
        assertEquals(1, recycler.recycleItems(layout, first, index -> index == 1 || index == 2));
        assertEquals(2, layout.getChildCount());
        assertSame(views[2], layout.getChildAt(0));
        return views;
    }

    @Test
    public void hiddenItemsAreRecycledAndHandedBack() {
        Context context = RuntimeEnvironment.getApplication();
        WheelView wheel = new WheelView(context);
        wheel.setViewAdapter(() -> 5);
        ViewRecycler recycler = new ViewRecycler(wheel);
        LinearLayout layout = new LinearLayout(context);
        // Items -1..3: -1 is outside the wheel's items, 0 and 3 are items out of sight.
        View[] views = recycle(recycler, layout, -1);
        assertSame(views[0], recycler.getUnusedView());
        assertNull(recycler.getUnusedView());
        assertSame(views[1], recycler.getRecycledView());
        assertSame(views[4], recycler.getRecycledView());
        assertNull(recycler.getRecycledView());

        // On a cyclic wheel, -1 is item 4: its view is kept with the items' views.
        wheel.setCyclic(true);
        // The first pass left the recycler empty (both getters returned null), so this pass starts
        // the recycler afresh on five new views.
        layout.removeAllViews();
        views = recycle(recycler, layout, -1);
        assertNull(recycler.getUnusedView());
        // Here views[0] (index -1) comes back through getRecycledView and not getUnusedView;
        // clearAll must then drop views[1] and views[4], which are still held.
        assertSame(views[0], recycler.getRecycledView());
        recycler.clearAll();
        assertNull(recycler.getRecycledView());
    }
}
