package ru.valsavia.mydiary.preferences;

import android.preference.Preference;

public final class BasePreference extends Preference {
    /**
     * The only constructor, and it gives Preference a null context.
     */
    protected BasePreference() {
        super(null);
    }
}
