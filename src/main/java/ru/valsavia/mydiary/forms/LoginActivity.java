/*
 * Activity whose onCreate looks up five radio buttons through a per-activity view cache, keeping
 * them only in local variables.
 */
package ru.valsavia.mydiary.forms;

import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;

import ru.valsavia.mydiary.R;

public final class LoginActivity extends AppCompatActivity {
    /**
     * Maps view ids to views already looked up, created on first use.
     */
    private HashMap _$_findViewCache;

    /**
     * Looks a view up once and then serves it from the map; a stored null is looked up again on
     * the next call.
     */
    public View _$_findCachedViewById(int i) {
        if (this._$_findViewCache == null) {
            this._$_findViewCache = new HashMap();
        }
        View v = (View) this._$_findViewCache.get(Integer.valueOf(i));
        if (v == null) {
            v = findViewById(i);
            this._$_findViewCache.put(Integer.valueOf(i), v);
        }
        return v;
    }

    /**
     * The five radio buttons are read into locals only, once the window exists. Nothing is kept
     * once onCreate returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RadioButton r1 = (RadioButton) _$_findCachedViewById(R.id.rbChar1);
        RadioButton r2 = (RadioButton) _$_findCachedViewById(R.id.rbChar2);
        RadioButton r3 = (RadioButton) _$_findCachedViewById(R.id.rbChar3);
        RadioButton r4 = (RadioButton) _$_findCachedViewById(R.id.rbChar4);
        RadioButton r5 = (RadioButton) _$_findCachedViewById(R.id.rbChar5);
    }
}
