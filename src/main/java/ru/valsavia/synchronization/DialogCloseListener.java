/*
 * Dialog click handler that clears the synchronization activity's data, whichever button was
 * pressed; the activity is fixed at construction.
 */
package ru.valsavia.synchronization;

import android.content.DialogInterface;

final class DialogCloseListener implements DialogInterface.OnClickListener {
   final SynchActivity activity;

   @Override
   public final void onClick(DialogInterface dlg, int which) {
      this.activity.clearData();
   }

   DialogCloseListener(final SynchActivity activity) {
      this.activity = activity;
   }
}
