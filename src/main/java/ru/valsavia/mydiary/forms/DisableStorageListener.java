/*
 * Dialog click handler that sets the "UseExternalStorage" preference to false in MainActivity's
 * shared preferences; one static instance is exposed for reuse.
 */
package ru.valsavia.mydiary.forms;

import android.content.DialogInterface;

final class DisableStorageListener implements DialogInterface.OnClickListener {
    public static final DisableStorageListener instance = new DisableStorageListener();

    public final void onClick(DialogInterface dialog, int id) {
        MainActivity.mPreferences.edit().putBoolean("UseExternalStorage", false).apply();
    }
}
