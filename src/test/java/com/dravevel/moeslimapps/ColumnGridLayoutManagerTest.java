/*
 * Robolectric tests check that the layout manager starts with the span count passed to its
 * constructor (2) and changes it only after a real layout pass. In a landscape configuration the
 * count becomes 3 once the RecyclerView has been laid out 1600 wide, and it stays 3 when the same
 * view is attached again. In portrait the count stays 2 at that same width.
 */
package com.dravevel.moeslimapps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final RecyclerView view = new RecyclerView(activity);
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    /** Attaches the view, still 0 wide, then lays it out 1600 wide; returns the span count at attach. */
    private int attachAndLayOut() {
        view.setLayoutManager(manager);
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        int atAttach = manager.getSpanCount();
        // Until the main looper runs, no layout pass has happened and the view is still 0 wide, so
        // the count read just before this is still the given 2.
        shadowOf(Looper.getMainLooper()).idle();
        return atAttach;
    }

    @Test
    @Config(qualifiers = "w1600dp-h1080dp-land-mdpi")
    public void landscapeSpanCountFollowsViewWidthAfterFirstLayout() {
        assertEquals(2, attachAndLayOut());
        assertEquals(1600, view.getWidth());
        assertEquals(3, manager.getSpanCount());

        // attached again at the same width, it adapts from the count it was given
        activity.setContentView(new View(activity));
        activity.setContentView(view, new ViewGroup.LayoutParams(1600, ViewGroup.LayoutParams.MATCH_PARENT));
        // The looper is not idled after re-attaching, so this checks the count before any new
        // layout pass runs.
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1080dp-h1600dp-port-mdpi")
    public void portraitKeepsGivenSpanCount() {
        attachAndLayOut();
        assertEquals(1600, view.getWidth());
        // The width matches the landscape test, yet the count stays 2, so width alone does not
        // change it under the portrait qualifier.
        assertEquals(2, manager.getSpanCount());
    }
}
