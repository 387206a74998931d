/*
 * Dialog click handler that passes the clicked position plus one to MainActivity.startSynch, so
 * the first entry gives 1.
 */
package ru.valsavia.mydiary.forms;

import android.content.DialogInterface;

final class SelectItemListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    SelectItemListener(MainActivity activity) {
        this.activity = activity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        this.activity.startSynch(which + 1);
    }
}
