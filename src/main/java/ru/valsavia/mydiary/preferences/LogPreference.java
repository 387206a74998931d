/*
 * A plain preference that only passes the inflation constructor through to Preference.
 */
package ru.valsavia.mydiary.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public final class LogPreference extends Preference {
    public LogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
