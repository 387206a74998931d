/*
 * Keeps a map from integer keys to diary page fragments in a retained fragment, so the map
 * outlives activity recreation such as rotation.
 */
package ru.valsavia.mydiary.fragments;

import androidx.fragment.app.Fragment;

import android.os.Bundle;

import java.util.HashMap;

import ru.valsavia.mydiary.forms.MainActivity;

public final class RetainedCallbacksFragment extends Fragment {
    private final HashMap<Integer, MainActivity.DiaryPageFragment> callbacks = new HashMap<>();

    /**
     * Returns the live map, so callers add and remove entries directly.
     */
    public final HashMap<Integer, MainActivity.DiaryPageFragment> getCallbacks() {
        return this.callbacks;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
}
