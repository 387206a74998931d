/*
 * Screen for the app's logging settings: it stores a log level, shows the current log size, clears
 * the logs and mails a zipped copy of them. The level lives both in the logLevel field and in the
 * "LogLevel" preference. Clearing the checkbox sets 0, checking it or picking rbErrorOnly sets 1,
 * and rbAllEvent sets 2. updateViews redraws the checkbox, the radio buttons and the size text
 * from the field and logSize. Sending writes a zip into the public Downloads folder and opens an
 * email chooser. onActivityResult deletes that zip when the chooser returns.
 */
package ru.valsavia.mydiary.forms;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.diary.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import ru.valsavia.mydiary.R;

public final class LogActivity extends AppCompatActivity implements View.OnClickListener {
	/**
	 * Request code for the email chooser; onActivityResult matches it to remove the zip.
	 */
	private final int emailRequestCode = 10;
	private HashMap _$_findViewCache;
	/**
	 * 0, 1 or 2 as set by the click handlers; loaded from preferences in onCreate.
	 */
	private int logLevel;
	private final String logFileName = "mydiary_logs.zip";
	/**
	 * Treated by updateViews as a byte count and scaled by powers of 1024.
	 */
	private long logSize;
	public SharedPreferences mPreferences;
	/**
	 * Request code for the storage permission; onRequestPermissionsResult matches it.
	 */
	private final int permissionRequestCode = 9;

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

	public void onClick(View view) {
		// A new editor is made on every click, but only the level cases write to it.
		SharedPreferences.Editor edit = this.mPreferences.edit();
		int i = 0;
        switch (view.getId()) {
            case R.id.btnLogClear:
                Logger logger = Logger.INSTANCE;
                // The size is re-read after clearing so the break into updateViews shows the new
                // figure.
                logger.clearLogs();
                this.logSize = logger.getLogSize();
                break;
            case R.id.btnLogSend:
                try {
                    String string = getString(R.string.send_email_body2);
                    String string2 = getString(R.string.send_email_subject2);
                    // Same path that onActivityResult deletes, so the archive only lives while the
                    // chooser is open.
                    File zipFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), this.logFileName);
                    Logger logger2 = Logger.INSTANCE;
                    String path = zipFile.getPath();
                    logger2.zipLogs(path);
                    // If zipping produced no file, nothing is sent and no message is shown.
                    if (zipFile.exists()) {
                        Intent intent = new Intent("android.intent.action.SEND_MULTIPLE");
                        intent.setType("message/rfc822");
                        intent.putExtra("android.intent.extra.EMAIL", new String[]{"support@diary.example"});
                        intent.putExtra("android.intent.extra.SUBJECT", string2);
                        intent.putExtra("android.intent.extra.TEXT", string);
                        ArrayList arrayList = new ArrayList();
                        arrayList.add(Uri.fromFile(zipFile));
                        intent.putParcelableArrayListExtra("android.intent.extra.STREAM", arrayList);
                        // The chooser's result comes back under emailRequestCode, which triggers
                        // the zip's deletion.
                        startActivityForResult(Intent.createChooser(intent, "Send mail..."), this.emailRequestCode);
                        return;
                    } else {
                        return;
                    }
                } catch (ActivityNotFoundException unused) {
                    // Every branch of the send case returns, so updateViews is not called for it.
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                    return;
                } catch (Exception e) {
                    Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                    return;
                }
            case R.id.cbLogEnabled:
                // Checked gives level 1 and cleared gives 0; the break then runs updateViews,
                // which enables or disables the radio buttons to match.
                CheckBox checkBox = (CheckBox) _$_findCachedViewById(R.id.cbLogEnabled);
                if (checkBox.isChecked()) {
                    i = 1;
                }
                this.logLevel = i;
                edit.putInt("LogLevel", i);
                edit.apply();
                break;
            case R.id.rbAllEvent:
                // Returns without updateViews, so only the field and the preference change here.
                this.logLevel = 2;
                edit.putInt("LogLevel", 2);
                edit.apply();
                return;
            case R.id.rbErrorOnly:
                this.logLevel = 1;
                edit.putInt("LogLevel", 1);
                edit.apply();
                return;
            default:
                return;
        }
        updateViews();
    }

	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.log_activity);
		SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        this.mPreferences = defaultSharedPreferences;
        // Defaults to 0 when no level has been stored yet.
        this.logLevel = defaultSharedPreferences.getInt("LogLevel", 0);
		((CheckBox) _$_findCachedViewById(R.id.cbLogEnabled)).setOnClickListener(this);
		((RadioButton) _$_findCachedViewById(R.id.rbErrorOnly)).setOnClickListener(this);
		((RadioButton) _$_findCachedViewById(R.id.rbAllEvent)).setOnClickListener(this);
		((Button) _$_findCachedViewById(R.id.btnLogClear)).setOnClickListener(this);
		((Button) _$_findCachedViewById(R.id.btnLogSend)).setOnClickListener(this);
		ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setSubtitle(getResources().getString(R.string.log_pref_summary));
		Logger logger = Logger.INSTANCE;
		this.logSize = logger.getLogSize();
		updateViews();
		// Ask for storage access, needed to write the log archive
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			// On Android M and later the request is made only when no rationale should be shown.
			// Below M the condition is always true, so the request is always made.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
					? !shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE") : true) {
				ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, this.permissionRequestCode);
			}
		}
	}

	public void onActivityResult(int i, int i2, Intent intent) {
		// The result code is ignored, so the zip is deleted whether or not the mail was sent.
		if (i == this.emailRequestCode) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), this.logFileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] strArr, int[] grantResults) {
        if (requestCode == this.permissionRequestCode) {
            LogActivity logActivity = this;
            String str = "We Need permission Storage";
            int length = grantResults.length;
            // An empty grantResults array counts as a denial and also shows the toast.
            if (!(length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                Toast.makeText(logActivity, str, Toast.LENGTH_SHORT).show();
            }
        }
    }

    public final void updateViews() {
		CheckBox checkBox = (CheckBox) _$_findCachedViewById(R.id.cbLogEnabled);
		// The checkbox is checked for any level above 0, and each radio button only for its own
		// level.
		checkBox.setChecked(this.logLevel > 0);
		RadioButton radioButton = (RadioButton) _$_findCachedViewById(R.id.rbErrorOnly);
		radioButton.setChecked(this.logLevel == 1);
        RadioButton radioButton2 = (RadioButton) _$_findCachedViewById(R.id.rbAllEvent);
        radioButton2.setChecked(this.logLevel == 2);
        RadioButton radioButton3 = (RadioButton) _$_findCachedViewById(R.id.rbErrorOnly);
        CheckBox checkBox2 = (CheckBox) _$_findCachedViewById(R.id.cbLogEnabled);
        // The enabled state follows the checkbox just set above, so both radio buttons are
        // disabled at level 0.
        radioButton3.setEnabled(checkBox2.isChecked());
        RadioButton radioButton4 = (RadioButton) _$_findCachedViewById(R.id.rbAllEvent);
        CheckBox checkBox3 = (CheckBox) _$_findCachedViewById(R.id.cbLogEnabled);
        radioButton4.setEnabled(checkBox3.isChecked());
        long j = this.logSize;
        // The size is divided by 1024 until it is below 1024, and i counts the divisions. For
        // example, 5,000,000 becomes 4882 and then 4, with i = 2, so the third unit string is
        // used. The array must hold at least i + 1 entries.
        String[] stringArray = getResources().getStringArray(R.array.x_bite);
        int i = 0;
        while (j >= 1024) {
            j /= 1024;
            i++;
        }
        CheckBox checkBox4 = (CheckBox) _$_findCachedViewById(R.id.cbLogEnabled);
        String string = getString(R.string.log_info);
        // Fills log_info with the truncated number and its unit string, in that order.
        String format = String.format(string, Arrays.copyOf(new Object[]{Long.valueOf(j), stringArray[i]}, 2));
        checkBox4.setText(format);
    }
}
