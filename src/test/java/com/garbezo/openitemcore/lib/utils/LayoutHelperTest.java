/*
 * Checks how LayoutHelper reorders the children of a LinearLayout, and how ThemeLoader looks up a
 * theme by name. Before each test the views a, b and c are added in that order. Moves shift a view
 * one place and stop at either end.
 */
package com.garbezo.openitemcore.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.garbezo.openitemcore.lib.ui.themes.Makopano911;
import com.garbezo.openitemcore.lib.ui.themes.ThemeLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutHelperTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LinearLayout parent = new LinearLayout(ctx);
    private final View a = new View(ctx);
    private final View b = new View(ctx);
    private final View c = new View(ctx);

    @Before
    public void fill() {
        parent.addView(a);
        parent.addView(b);
        parent.addView(c);
    }

    /**
     * Checks both the child count and the view at each index, so a duplicated or dropped view
     * fails.
     */
    private void assertOrder(View... views) {
        assertEquals(views.length, parent.getChildCount());
        for (int i = 0; i < views.length; i++) {
            assertSame(views[i], parent.getChildAt(i));
        }
    }

    @Test
    public void moveItemUpByOneUntilFirst() {
        // The same view is passed twice. The second call shows that moving the first child up
        // leaves the order unchanged.
        LayoutHelper.moveItemUp(parent, b, b);
        assertOrder(b, a, c);
        LayoutHelper.moveItemUp(parent, b, b);
        assertOrder(b, a, c);
    }

    @Test
    public void moveItemDownByOneUntilLast() {
        LayoutHelper.moveItemDown(parent, b, b);
        assertOrder(a, c, b);
        LayoutHelper.moveItemDown(parent, b, b);
        assertOrder(a, c, b);
        // A second view that is not a child of parent leaves the order unchanged, even though c
        // could still move down.
        LayoutHelper.moveItemDown(parent, c, new View(ctx));
        assertOrder(a, c, b);
    }

    @Test
    public void themeLoaderKnowsOnlyItsThemeName() {
        // Only the full name with its numeric suffix loads the theme; the bare name gives null.
        assertTrue(ThemeLoader.Load("Makopano911445") instanceof Makopano911);
        assertNull(ThemeLoader.Load("Makopano911"));
    }
}
