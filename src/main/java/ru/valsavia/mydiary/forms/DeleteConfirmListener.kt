/*
 * Deletes a diary entry once the user confirms it. For a non-text entry (type not 1) with data,
 * the file at that path is removed first, then the stored row and its list row.
 */
package ru.valsavia.mydiary.forms

import android.content.DialogInterface
import app.calendar.adapters.RecordListAdapter
import app.database.PageStore
import java.io.File

internal class DeleteConfirmListener(private val record: PageStore.EntryRecord?, private val adapter: RecordListAdapter) : DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        if (record!!.type != 1 && record.data != null) {
            val childFile = File(record.data!!)
            if (childFile.exists()) childFile.delete()
        }

        MainActivity.diaryData.deleteContent(record)
        adapter.remove(record)
    }
}
