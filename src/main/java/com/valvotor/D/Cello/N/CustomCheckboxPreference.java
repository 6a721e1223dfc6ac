/*
 * Extends the support-library checkbox preference so that, once the parent has bound its row, the
 * standard title text view leaves single-line mode; the four constructors only forward to the
 * parent's matching ones.
 */
package com.valvotor.D.Cello.N;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A {@link CheckBoxPreference} whose title may wrap over multiple lines.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder view) {
        // Runs first so the line-mode change below is applied to the row the parent has already
        // bound.
        super.onBindViewHolder(view);

        // ensure the preference title can take up multiple lines
        TextView titleView = (TextView) view.findViewById(android.R.id.title);
        // A row layout without a view of that id keeps its title as bound, with no error.
        if (titleView != null) titleView.setSingleLine(false);
    }
}
