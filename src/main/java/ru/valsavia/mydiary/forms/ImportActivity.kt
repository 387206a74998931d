/*
 * Imports pages and entries from another SQLite diary database into the app's diary store. The
 * import button opens a file chooser, and its result starts ImportTask with either a file path or
 * a content URI string. The task reads the copy-or-move choice on the UI thread, then in the
 * background walks every row of "pages", reuses or creates a page with the same date, and saves
 * each content row with data as an EntryRecord. Image entries have their files copied or moved
 * into the folder given by the "imagesPath" extra. The text view shows a running page count and
 * then the final message.
 */
package ru.valsavia.mydiary.forms

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.database.PageStore.EntryRecord
import app.database.PageStore.Page
import app.diary.FileUtils
import java.io.File
import ru.valsavia.mydiary.R

class ImportActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Passed to startActivityForResult in onClick and checked in onActivityResult, so only the
     * chooser's result starts an import.
     */
    private val requestCode = 1

    inner class ImportTask : AsyncTask<String, Int, String>() {

        // number of processed pages, reported as progress
        private var pageCount = 0
        /**
         * Read once in onPreExecute on the UI thread, before doInBackground runs; true copies
         * image files, false renames (moves) them.
         */
        private var copyFiles = false

        override fun onPreExecute() {
            super.onPreExecute()

            copyFiles = this@ImportActivity.findViewById<RadioButton>(R.id.radioCopy).isChecked
        }

        override fun doInBackground(vararg params: String): String {
            // pageCount counts every page row read, while processedCount counts only the entries
            // actually saved.
            pageCount = 0
            var processedCount = 0
            try {
                var path = params[0]
                // A picked content URI has no file path, so its database is copied to the cache and
                // opened there.
                if (path.startsWith("content:")) {
                    // The same cache file is used for every content import, so each import
                    // overwrites the previous copy.
                    val copy = File(cacheDir, "import.db")
                    contentResolver.openInputStream(Uri.parse(path))!!.use { input -> copy.outputStream().use { input.copyTo(it) } }
                    path = copy.path
                }
                val db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)

                db.use {
                    val cursor = db.query("pages", arrayOf("_id as id", "date", "modification_time"), null, null, null, null, null)
                    if (cursor.moveToFirst()) {
                        do {
                            val pageId = cursor.getInt(cursor.getColumnIndex("id")).toLong()
                            val pageDate = cursor.getString(cursor.getColumnIndex("date"))
                            // Pages are matched by their date string, so entries from a date that
                            // already exists are added to that page; a missing page is created and
                            // saved before its entries.
                            var page = MainActivity.diaryData.findPageByDate(pageDate)
                            if (page == null) {
                                page = Page()
                                page.date = pageDate
                                MainActivity.diaryData.savePage(page)
                            }

                            // A distinct query, so content rows identical in all four selected
                            // columns are imported once per page.
                            val c = db.query(true, "content",
                                    arrayOf("page_id", "type", "data", "modification_time"),
                                    "page_id = ?",
                                    arrayOf(pageId.toString()),
                                    null, null, null, null)

                            if (c.moveToFirst()) {
                                do {
                                    val rec = EntryRecord()
                                    rec.type = c.getInt(c.getColumnIndex("type"))
                                    rec.data = c.getString(c.getColumnIndex("data"))
                                    rec.page = page
                                    rec.modificationTime = c.getInt(c.getColumnIndex("modification_time"))

                                    // Rows with null data are skipped and not counted in the final
                                    // message.
                                    if (rec.data != null) {
                                        if (rec.type == 2) {
                                            // Type 2 entries hold an image path; removing the
                                            // fixed directory prefix leaves the file name, e.g.
                                            // that prefix plus "a.jpg" gives "a.jpg".
                                            val name = rec.data!!.replace("/data/data/com.moniusoft.diary/files/images/", "")
                                            // The source image folder is derived from the task
                                            // argument, e.g. ".../databases/diary.db" becomes
                                            // ".../files/images".
                                            val dir = params[0].replace("databases/diary.db", "files/images")
                                            val src = File(dir, name)
                                            val destDir = intent.getSerializableExtra("imagesPath") as File
                                            // The entry is saved with the destination path even
                                            // when the containment check below fails and no file
                                            // is copied or moved.
                                            rec.data = File(destDir, name).path
                                            val dest = File(rec.data!!)
                                            // Both resolved paths must lie under their folders, so
                                            // a name with ".." that escapes either folder leaves
                                            // the files untouched.
                                            if (isInside(File(dir), src) && isInside(destDir, dest)) {
                                                if (copyFiles) FileUtils.copyFile(src, dest)
                                                else FileUtils.renameFile(src, dest)
                                            }
                                        }
                                        MainActivity.diaryData.saveContent(rec); processedCount++
                                    }

                                } while (c.moveToNext())
                            }

                            c.close()
                            // Progress is reported after each page, including pages with no
                            // content rows.
                            publishProgress(++pageCount)
                        } while (cursor.moveToNext())
                    }
                    cursor.close()
                }

            } catch (ex: Exception) {
                // Any exception ends the import with a message holding ex.message; pages and
                // entries saved before the failure stay saved.
                return String.format("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd-\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd: %s", ex.message)
            }

            // The success message is formatted with the number of saved entries.
            return String.format("\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd! \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd %d \ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd", processedCount)
        }

        /**
         * The trailing separator keeps a sibling such as "/x/images2" from matching base
         * "/x/images"; canonical paths resolve ".." and symbolic links, and the base folder itself
         * never counts as inside.
         */
        private fun isInside(base: File, file: File): Boolean {
            val basePath = base.canonicalPath + File.separator
            return file.canonicalPath.startsWith(basePath)
        }

        override fun onPostExecute(result: String) {
            val tv = this@ImportActivity.findViewById<TextView>(R.id.textView)
            tv.text = result
            super.onPostExecute(result)
        }

        /**
         * values[0] is the page count passed to publishProgress.
         */
        override fun onProgressUpdate(vararg values: Int?) {
            val tv = this@ImportActivity.findViewById<TextView>(R.id.textView)
            val s = String.format("... %d", values[0])
            tv.text = s
        }
    }

    override fun onActivityResult(code: Int, result: Int, intent: Intent?) {
        super.onActivityResult(code, result, intent)
        if (code == requestCode && result == Activity.RESULT_OK) {
            val task = ImportTask()
            // The task runs only when the result names a file; a content URI is handed on whole.
            val uri = intent?.data ?: return
            task.execute(if (uri.scheme == "content") uri.toString() else uri.path)
        }
    }

    override fun onClick(v: View) {
        if (v.id == R.id.btnImport) {
            val intent = Intent()
            // This MIME pattern together with ACTION_GET_CONTENT decides which items the chooser
            // offers.
            intent.type = "file/*"
            intent.putExtra("return-data", true)
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, "Select file"), requestCode)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.import_activity)
        findViewById<View>(R.id.btnImport).setOnClickListener(this)
        // The !! throws if the activity's theme provides no action bar.
        supportActionBar!!.subtitle = "Импорт данных"
    }

    companion object {
        const val flagDefault = 0
    }
}
