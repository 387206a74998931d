/*
 * Dialog click handler that sets the "UseExternalStorage" preference to true in MainActivity's
 * shared preferences; one static instance is exposed for reuse.
 */
package ru.valsavia.mydiary.forms;

import android.content.DialogInterface;

final class EnableStorageListener implements DialogInterface.OnClickListener {
    public static final EnableStorageListener instance = new EnableStorageListener();

    public final void onClick(DialogInterface dialog, int id) {
        MainActivity.mPreferences.edit().putBoolean("UseExternalStorage", true).apply();
    }
}
