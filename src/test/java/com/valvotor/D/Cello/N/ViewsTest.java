/*
 * Tests two view classes. One is the span count that ColumnGridLayoutManager picks for a
 * RecyclerView as the adaptive-columns preference and the view's width change. The other is
 * CustomCheckboxPreference letting its title wrap when bound. The grid test attaches RecyclerViews
 * of fixed pixel width to an activity's root and idles the main looper so that layout runs before
 * each check.
 */
package com.valvotor.D.Cello.N;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextThemeWrapper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** Adds a RecyclerView of the given pixel width, requesting 2 columns. */
    private static ColumnGridLayoutManager add(FrameLayout root, int width) {
        RecyclerView view = new RecyclerView(root.getContext());
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(root.getContext(), 2);
        view.setLayoutManager(manager);
        // The height is fixed at 100, since only the width enters the span count.
        root.addView(view, new FrameLayout.LayoutParams(width, 100));
        return manager;
    }

    private static void layout() {
        // Runs the pending layout passes, after which each manager knows its width.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void setAdaptive(Context context, boolean on) {
        // commit writes at once, so the next layout already sees the setting.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(ScreenUtils.KEY_ADAPTIVE_COLUMNS, on).commit();
    }

    // Screen 1080 px wide, 2 columns requested: target item width 540.
    @Test
    @Config(qualifiers = "w1080dp-h1920dp-mdpi")
    public void columnGridAdaptsSpanCountToWidthAndScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        layout();
        setAdaptive(activity, true);

        // no width at attach: requested count, then recomputed after layout
        ColumnGridLayoutManager wide = add(root, 2000);
        // Before layout the width is 0 and the requested 2 is kept; afterwards 2000 / 540 ≈ 3.7
        // gives 4, and below, 1500 / 540 ≈ 2.8 gives 3.
        assertEquals(2, wide.getSpanCount());
        layout();
        assertEquals(4, wide.getSpanCount());
        ColumnGridLayoutManager narrower = add(root, 1500);
        layout();
        assertEquals(3, narrower.getSpanCount());

        // re-attached with its width known: recomputed from the requested count, still 4
        RecyclerView view = (RecyclerView) root.getChildAt(0);
        // Re-attaching the first view gives 4 at once, before any layout, because its width is
        // already known.
        root.removeView(view);
        root.addView(view);
        assertEquals(4, wide.getSpanCount());
        layout();
        assertEquals(4, wide.getSpanCount());

        // With the preference off, the requested count stays whatever the width.
        setAdaptive(activity, false);
        ColumnGridLayoutManager plain = add(root, 2000);
        layout();
        assertEquals(2, plain.getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        // The preference theme overlay supplies the attributes the preference needs when it is
        // constructed.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);

        LinearLayout item = new LinearLayout(context);
        TextView title = new TextView(context);
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        item.addView(title);
        // Binding a holder whose title starts single-line turns single-line off and allows more
        // than one line.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));
        assertFalse(title.isSingleLine());
        assertTrue(title.getMaxLines() > 1);

        // a custom layout without a title binds without failing
        preference.onBindViewHolder(
                PreferenceViewHolder.createInstanceForTests(new LinearLayout(context)));
    }
}
