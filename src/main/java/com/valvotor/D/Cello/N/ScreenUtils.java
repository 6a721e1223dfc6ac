package com.valvotor.D.Cello.N;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

/**
 * Screen and column settings used by {@link ColumnGridLayoutManager}.
 */
public final class ScreenUtils {

    /** Default shared preferences key of the adaptive columns setting. */
    public static final String KEY_ADAPTIVE_COLUMNS = "adaptive_columns";

    /**
     * Whether the user turned adaptive columns on; off unless set.
     */
    public static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_ADAPTIVE_COLUMNS, false);
    }

    /**
     * The screen width in pixels, from the display metrics.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
