/*
 * Screen for editing one text: it fills an EditText from the launching intent's "text" extra, lets
 * the user append dictated speech, and hands a result back to the caller. The "item_id" extra is
 * kept in a field and returned unchanged with either outcome. The OK menu action returns the
 * edited text with RESULT_OK, and the delete action returns only the id. Both of those actions
 * then finish the activity. Speech results delivered under request code 111 are added to the end
 * of the current text.
 */
package ru.valsavia.mydiary.forms;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.diary.SpeechUtils;

import java.util.ArrayList;
import java.util.HashMap;

import ru.valsavia.mydiary.R;

public final class EditTextActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Maps view ids to views already looked up, created on first use.
     */
    private HashMap _$_findViewCache;
	private int itemId;

	/**
	 * Looks a view up once and then serves it from the map; a null result is stored too, but
	 * because get returns null it is looked up again on the next call.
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Append the first speech recognition result to the edited text
        if (requestCode == 111 && resultCode == RESULT_OK && data != null) {
            ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            if (results != null && !results.isEmpty()) {
                EditText editText = (EditText) _$_findCachedViewById(R.id.editText);
                // The new text is the old text, a space, a line break, a space and the first
                // result, so "Hi" plus "there" gives "Hi \n there".
                editText.setText(String.format("%s \n %s", editText.getText().toString(), results.get(0)));
            }
        }
		super.onActivityResult(requestCode, resultCode, data);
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
        editText.setText(getIntent().getStringExtra("text"));
        // A missing extra falls back to 0, and that value is sent back in both result paths.
        this.itemId = getIntent().getIntExtra("item_id", 0);
        getSupportActionBar().setSubtitle(getResources().getString(R.string.edit_text));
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
            resultCode = RESULT_OK;
        } else if (menuItem.getItemId() != R.id.action_delete) {
			return super.onOptionsItemSelected(menuItem);
		} else {
			intent = new Intent();
			intent.putExtra("item_id", this.itemId);
            // RESULT_FIRST_USER asks the caller to delete the item
            resultCode = RESULT_FIRST_USER;
        }
        // Both OK and delete reach here; the result is set before finish so the caller receives
        // it.
        setResult(resultCode, intent);
		finish();
		return super.onOptionsItemSelected(menuItem);
	}
}
