/*
 * Stores the counter colour as an int and steps it through a fixed cycle on each tap, wrapping to
 * the first colour after the last. The XML default is parsed from a colour string and persisted
 * when nothing is restored.
 */
package com.zendarix.zendarix.sayac;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.preference.Preference;
import android.util.AttributeSet;

/**
 * Stores the counter's text colour as a colour int, which sayac_service reads with getInt. Each tap
 * moves to the next colour of COLORS.
 */
public class ColorPreference extends Preference {

    private static final int[] COLORS = {Color.parseColor("#25964E"), Color.WHITE, Color.YELLOW, Color.CYAN, Color.RED};

    public ColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return Color.parseColor(a.getString(index));
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (!restorePersistedValue) {
            persistInt((Integer) defaultValue);
        }
    }

    @Override
    protected void onClick() {
        int current = getPersistedInt(COLORS[0]);
        int next = COLORS[0];
        // The loop stops one short of the end so COLORS[i + 1] stays in range; a stored RED, or a
        // colour outside the cycle, matches nothing and leaves next at COLORS[0].
        for (int i = 0; i < COLORS.length - 1; i++) {
            if (COLORS[i] == current) {
                next = COLORS[i + 1];
            }
        }
        if (callChangeListener(next)) {
            persistInt(next);
        }
    }
}
