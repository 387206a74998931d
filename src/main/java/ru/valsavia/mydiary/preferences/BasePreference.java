package ru.valsavia.mydiary.preferences;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;

public final class BasePreference extends Preference {
    /**
     * The only constructor, the one a preference screen inflates it with.
     */
    public BasePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
