/*
 * Dialog click handler that finishes the MainActivity passed to its constructor, whichever button
 * or item was clicked.
 */
package ru.valsavia.mydiary.forms;

import android.content.DialogInterface;

final class FinishActivityListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    FinishActivityListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int id) {
        this.activity.finish();
    }
}
