package ru.valsavia.mydiary.forms;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.diary.SpeechUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import ru.valsavia.mydiary.R;

/**
 * Edits one text item received in the "text" and "item_id" extras and hands both back to the
 * caller through setResult.
 */
public final class EditTextActivity extends AppCompatActivity implements View.OnClickListener {
    private HashMap _$_findViewCache;
	private int itemId;

	/**
	 * Caches findViewById results by id. A missing view is stored as null, so it is looked up
	 * again on the next call.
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

	protected void onActivityResult(int i, int i2, Intent intent) {
        // Append the first speech recognition result to the edited text
        if (i == 111 && i2 == -1 && intent != null) {
            ArrayList arrayList = intent.getStringArrayListExtra("android.speech.extra.RESULTS");
            // A null or empty result list leaves the text as it was. Otherwise "old" and "new"
            // become "old \n new", with spaces around the newline.
            if ((arrayList != null ? arrayList.size() : 0) > 0) {
                ((EditText) _$_findCachedViewById(R.id.editText)).setText(String.format("%s \n %s", Arrays.copyOf(new Object[]{((EditText) _$_findCachedViewById(R.id.editText)).getText().toString(), arrayList.get(0)}, 2)));
            }
        }
		super.onActivityResult(i, i2, intent);
	}

	public void onClick(View view) {
		if (view.getId() == R.id.btnRecSpeech) {
            SpeechUtils.startSpeechRecognition(this);
        }
	}

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
        setContentView(R.layout.text_edit);
        EditText editText = (EditText) _$_findCachedViewById(R.id.editText);
        String stringExtra = getIntent().getStringExtra("text");
        editText.setText(stringExtra);
        // Defaults to 0 when the caller sent no id. It is returned unchanged with both the OK and
        // the delete result.
        this.itemId = getIntent().getIntExtra("item_id", 0);
        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle(getResources().getString(R.string.edit_text));
		findViewById(R.id.btnRecSpeech).setOnClickListener(this);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.edit_text_activity, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem menuItem) {
		Intent intent;
        int resultCode;
        if (menuItem.getItemId() == R.id.action_ok) {
            intent = new Intent();
            EditText editText = (EditText) _$_findCachedViewById(R.id.editText);
            intent.putExtra("text", editText.getText().toString());
            intent.putExtra("item_id", this.itemId);
            // -1 is RESULT_OK.
            resultCode = -1;
        } else if (menuItem.getItemId() != R.id.action_delete) {
			return super.onOptionsItemSelected(menuItem);
		} else {
			intent = new Intent();
			intent.putExtra("item_id", this.itemId);
            // Result code 1 asks the caller to delete the item
            resultCode = 1;
        }
        // Other menu items return earlier, so only OK and delete set a result and finish.
        setResult(resultCode, intent);
		finish();
		return super.onOptionsItemSelected(menuItem);
	}
}
