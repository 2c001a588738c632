/*
 * Robolectric tests of ColumnGridLayoutManager's span count under two screen setups chosen by
 * qualifiers. The helper attaches a RecyclerView holding the manager and checks that the count is
 * still the constructor's 2. It then idles the main looper so layout runs, reads the count, and
 * detaches and reattaches the view to show that the count stays put.
 */
package com.garsario.tamilrahman.audiosongs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /**
     * A RecyclerView given the manager before it is attached, then shown and laid out, then taken
     * off the window and shown again.
     */
    private static int spanCountAfterLayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView);
        // Before layout the manager keeps the count it was built with.
        assertEquals(2, layoutManager.getSpanCount());
        shadowOf(Looper.getMainLooper()).idle();
        int spanCount = layoutManager.getSpanCount();
        // Replacing the content view detaches the RecyclerView; setting it back reattaches it.
        activity.setContentView(new View(activity));
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(spanCount, layoutManager.getSpanCount());
        return spanCount;
    }

    /** 1440 pixels wide, 1080 at the shorter side: 3 columns come closest to 1080 / 2 each. */
    @Test
    @Config(qualifiers = "w480dp-h360dp-land-xxhdpi")
    public void phoneGetsTheColumnsClosestToTheReferenceWidth() {
        assertEquals(3, spanCountAfterLayout());
    }

    @Test
    @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
    public void tabletKeepsTheGivenCount() {
        assertEquals(2, spanCountAfterLayout());
    }
}
