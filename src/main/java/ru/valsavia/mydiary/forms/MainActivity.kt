/*
 * Hosts the diary: a ViewPager shows one list fragment per dated page, and menu actions start
 * editors, the camera, gallery pickers, sync and settings, whose results come back through
 * onActivityResult. Each result handler finds the fragment at the current pager position in the
 * retained callbacks map, builds or updates a PageStore record, saves it through diaryData and
 * adds it to that fragment's RecordListAdapter. The companion holds state shared by the activity,
 * its page fragments and the listener classes: the database, the PageStore, the preferences, and a
 * list of preference listeners that onSharedPreferenceChanged forwards every change to. onCreate
 * must run before the rest, since it opens the database, sets the storage subpath and creates the
 * listener list that fragments and storage helpers use. Media files go under a per-package
 * directory on the chosen external volume, or into internal files, as the preference says.
 */
package ru.valsavia.mydiary.forms

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.fragment.app.ListFragment
import androidx.preference.PreferenceManager
import androidx.viewpager.widget.ViewPager
import app.calendar.adapters.RecordListAdapter
import app.database.PageStore
import app.diary.DateUtils
import app.diary.DiaryDatabase
import app.diary.FileUtils
import app.diary.Logger
import ru.valsavia.mydiary.R
import ru.valsavia.mydiary.dialogs.CalendarDialog
import ru.valsavia.mydiary.fragments.RetainedCallbacksFragment
import ru.valsavia.synchronization.SynchActivity
import java.io.BufferedInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale

class MainActivity : AppCompatActivity(), SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Retained across recreation, so the map from pager position to live page fragment outlives a
     * rotation; every result handler reads it.
     */
    private var saveFragment: RetainedCallbacksFragment? = null
    private var defaultText: String? = null

    private val REQUEST_CALENDAR = 1
    private val REQUEST_CAMERA_IMAGE = 2
    private val REQUEST_GALLERY_IMAGE = 3
    private val REQUEST_TEXT_EDIT = 4
    private val REQUEST_IMAGE_EDIT = 5
    private val REQUEST_SYNC_GDRIVE = 7
    private val REQUEST_CAMERA_VIDEO = 8
    private val REQUEST_GALLERY_VIDEO = 9
    private val REQUEST_SYNC_SDCARD = 11
    private val REQUEST_SYNC_NETWORK = 12
    private val REQUEST_EXIT = 13
    private val REQUEST_REFRESH = 14

    lateinit var mAdapter: DiaryPagerAdapter
    /**
     * Path that the camera writes to. It is set before the capture intent starts and read back in
     * handleCameraResult, so it must survive recreation (see onSaveInstanceState and onCreate).
     */
    lateinit var mOutputFile: File
    lateinit var photoUri: Uri

    /**
     * Returns a named subdirectory for media, creating it if needed. Example: with an external
     * volume root and UseExternalStorage on, "images" gives root +
     * /Android/data/<package>/files/images; with the preference off, or with no volume found, it
     * gives filesDir/images.
     */
    fun getStorageDir(name: String): File {
        val storagePath = getExternalStoragePath(this)
        val internalDir =
            if (storagePath != null)
                // filesPath is only set in onCreate, so this relies on onCreate having run first.
                StringBuilder(storagePath).append(filesPath).toString()
            else
                null
        val parent: File
        if (internalDir != null) {
            // The preference defaults to true, so external storage is used unless the user has
            // turned it off.
            if (mPreferences.getBoolean("UseExternalStorage", true))
                parent = File(internalDir)
            else
                parent = filesDir
        } else
            parent = filesDir
        val file = File(parent, name)
        // mkdirs also creates missing parents; its result is not checked, so a directory that
        // cannot be made still comes back as a File.
        if (!file.exists()) file.mkdirs()
        return file
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, imageReturnedIntent: Intent?) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent)
        // The camera, sync, refresh and exit handlers don't read the returned intent, so they run
        // without one. The others read its extras and drop a result that has none.
        if (imageReturnedIntent == null && requestCode !in arrayOf(REQUEST_CAMERA_IMAGE, REQUEST_CAMERA_VIDEO,
                REQUEST_SYNC_GDRIVE, REQUEST_REFRESH, REQUEST_SYNC_NETWORK, REQUEST_SYNC_SDCARD, REQUEST_EXIT)) {
            return
        }
        // Handlers that reached this point with no intent get an empty one, so their extra reads
        // fall back to defaults.
        val imageReturnedIntent = imageReturnedIntent ?: Intent()
        when (requestCode) {
            // выбор фона
            6 -> {
                // Answers the set-background menu item, which starts BackgroundActivity with
                // request code 6. A missing id reads as 0 and is passed to loadBackground as is.
                if (resultCode == RESULT_OK) {
                    val id = imageReturnedIntent.getLongExtra("background_id", 0)
                    val background = diaryData.loadBackground(id)

                    val position = findViewById<ViewPager>(R.id.content_pager).currentItem

                    // The background only applies if the page at the current position has a
                    // registered fragment; otherwise the result is dropped.
                    if (saveFragment!!.callbacks.containsKey(position)) {
                        val relevantFragment = saveFragment!!.callbacks[position]
                        relevantFragment!!.applyBackground(background)
                    }
                }
            }

            REQUEST_CALENDAR -> {
                if (resultCode == RESULT_OK) {
                    // A missing time extra reads as 0, which showDate turns into a page like any
                    // other.
                    val date = imageReturnedIntent.getLongExtra("time", 0)
                    showDate(date)
                }
            }

            REQUEST_CAMERA_IMAGE -> handleCameraResult(resultCode, 2)

            REQUEST_CAMERA_VIDEO -> handleCameraResult(resultCode, 3)

            REQUEST_GALLERY_IMAGE -> handleGalleryResult(resultCode, imageReturnedIntent, 2)

            REQUEST_GALLERY_VIDEO -> handleGalleryResult(resultCode, imageReturnedIntent, 3)

            REQUEST_TEXT_EDIT -> {
                var entryOfRecord: PageStore.EntryRecord? = null
                var adapter: RecordListAdapter? = null
                if (resultCode == RESULT_OK) {
                    // -1 marks a new text (the add-text menu item sends it); any other value is
                    // the row index that editItem sent.
                    val itemId = imageReturnedIntent.getIntExtra("item_id", -1)

                    val position = findViewById<ViewPager>(R.id.content_pager).currentItem
                    if (saveFragment!!.callbacks.containsKey(position)) {
                        entryOfRecord =
                            if (itemId < 0) {
                                val r = PageStore.EntryRecord()
                                r.page = saveFragment!!.callbacks[position]!!.page
                                r
                            } else {
                                getAdapterAt(position).getItem(itemId)
                            }
                    }
                    if (entryOfRecord == null) {
                        return
                    }

                    entryOfRecord.type = 1
                    entryOfRecord.data = imageReturnedIntent.getStringExtra("text")
                    // This exact text is a command: it starts ImportActivity with the images
                    // directory and returns without saving a record.
                    if (entryOfRecord.data == "import com.moniusoft.diary") {
                        val intent = Intent(this, ImportActivity::class.java)
                        val imagesDir = getStorageDir("images")
                        intent.putExtra("imagesPath", imagesDir)
                        startActivity(intent)
                        return
                    }
                    // saveContent runs for both new and edited records; only a new one is then
                    // added to the list, because an edited one is already the adapter's own item.
                    diaryData.saveContent(entryOfRecord)

                    if (itemId < 0) {
                        getAdapterAt(position).add(entryOfRecord)
                    }
                    adapter = getAdapterAt(position)
                } else if (resultCode == RESULT_FIRST_USER) {
                    // запись удалена в редакторе
                    val pos = findViewById<ViewPager>(R.id.content_pager).currentItem
                    // RESULT_FIRST_USER means the editor asked to delete. Only an existing row
                    // (index above -1) is looked up, and it is removed from the database and the
                    // list with no confirmation dialog.
                    val recordId = imageReturnedIntent.getIntExtra("item_id", -1)
                    entryOfRecord = null
                    if (recordId > -1) {
                        adapter = getAdapterAt(pos)
                        entryOfRecord = adapter.getItem(recordId)
                    }
                    if (entryOfRecord != null) {
                        diaryData.deleteContent(entryOfRecord)
                        adapter!!.remove(entryOfRecord)
                    }
                } else {
                    return
                }
                // A new text deleted in its editor was never listed, so no adapter is taken.
                adapter?.notifyDataSetChanged()
            }

            REQUEST_IMAGE_EDIT -> {
                val position = findViewById<ViewPager>(R.id.content_pager).currentItem
                // The row index comes from the extra; -1 is passed as is when it is missing.
                val entry = getAdapterAt(position).getItem(imageReturnedIntent.getIntExtra("item_id", -1))

                // A cancelled edit or a missing row ends here, before any cache eviction or save.
                if (resultCode == RESULT_CANCELED || entry == null) return

                // Evicting the cached image by path makes the list reload the edited file instead
                // of showing the old bitmap.
                getAdapterAt(position).evictImage(entry.data ?: "")
                diaryData.saveContent(entry)

                if (resultCode == RESULT_OK) {

                } else if (resultCode == RESULT_FIRST_USER) {
                    // Deletion still waits for the user: confirmDelete only shows a dialog, and
                    // DeleteConfirmListener does the removal.
                    confirmDelete(entry, getAdapterAt(position))
                }
                getAdapterAt(position).notifyDataSetChanged()
            }

            REQUEST_SYNC_GDRIVE, REQUEST_REFRESH, REQUEST_SYNC_NETWORK, REQUEST_SYNC_SDCARD -> {
                // Detaching and reattaching the same adapter makes the pager drop and rebuild its
                // fragments, so pages changed by sync or refresh are shown again; the position is
                // then restored from preferences.
                findViewById<ViewPager>(R.id.content_pager).adapter = null
                findViewById<ViewPager>(R.id.content_pager).adapter = mAdapter
                restorePagerPosition()
            }

            REQUEST_EXIT -> {
                // Any result other than RESULT_OK finishes the activity.
                if (resultCode != RESULT_OK) finish()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.main_pager)
        // Restores the camera output path saved in onSaveInstanceState, so a camera result that
        // arrives after recreation still knows its file.
        savedInstanceState?.getString("outputFile")?.let { mOutputFile = File(it) }

        // Инициализация базы
        if (database == null) database = DiaryDatabase(this).writableDatabase
        // The database handle lives in the companion and is opened once per process; each onCreate
        // wraps it in a new PageStore.
        diaryData = PageStore(database!!)

        // Subpath below a volume root, such as /Android/data/<package>/files. getStorageDir
        // appends it, and getExternalStorageDirs strips it to get volume roots.
        filesPath = String.format("/Android/data/%s/files", packageName)

        if (preferenceListeners == null)
            // Created once per process; page fragments add their listeners to it in their own
            // onCreate, so it must exist before the pager builds them.
            preferenceListeners = ArrayList()

        mPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext)
        mPreferences.registerOnSharedPreferenceChangeListener(this)

        defaultText = mPreferences.getString("DefTextRow", getString(R.string.new_text))

        // Сохраняем коллбэки страниц в удерживаемом фрагменте
        saveFragment = supportFragmentManager.findFragmentByTag("SAVE_FRAGMENT") as RetainedCallbacksFragment?
        if (saveFragment == null) {
            // Only on first creation: the fragment, Logger setup and log verbosity are then kept
            // across recreations.
            saveFragment = RetainedCallbacksFragment()
            val ft = supportFragmentManager.beginTransaction()
            ft.add(saveFragment!!, "SAVE_FRAGMENT")
            ft.commit()
            Logger.INSTANCE.init(this)
            Logger.INSTANCE.setVerbosity(mPreferences.getInt("LogLevel", 0))
        }

        // The adapter's constructor loads the page list from diaryData, so diaryData must already
        // be set.
        mAdapter = DiaryPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.content_pager).adapter = mAdapter

        // Reads the last selected index from preferences and clamps it, or creates today's page
        // when there are none.
        restorePagerPosition()

        // Сохраняем индекс текущей страницы в настройках
        findViewById<ViewPager>(R.id.content_pager).addOnPageChangeListener(PageSelectionListener())

        // Картинки и видео храним на внешней карте памяти
        var externalStorage = Environment.getExternalStorageState()
        // No mounted volume, yet external storage is on: the non-cancelable dialog offers to
        // switch it off, and "no" goes to FinishActivityListener. The return skips the next check.
        if (Environment.MEDIA_MOUNTED != externalStorage && mPreferences.getBoolean("UseExternalStorage", true)) {
            val confirmationAlertBuilder = AlertDialog.Builder(this)

            confirmationAlertBuilder.setTitle(R.string.ext_storage_setting)
                .setMessage(R.string.msg_of_internal_storage)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, DisableStorageListener.instance)
                .setNegativeButton(R.string.no, FinishActivityListener(this))
            confirmationAlertBuilder.create().show()
            return
        }

        // The reverse case: a volume is mounted but the setting is off, so the dialog offers to
        // turn it on, and "no" only dismisses.
        if (Environment.MEDIA_MOUNTED == externalStorage && !mPreferences.getBoolean("UseExternalStorage", true)) {
            val alertBuilder = AlertDialog.Builder(this)

            alertBuilder.setTitle(R.string.ext_storage_setting)
                .setMessage(R.string.msg_of_external_storage)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, EnableStorageListener.instance)
                .setNegativeButton(R.string.no, null)
            alertBuilder.create().show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        if (database == null) {
            database = DiaryDatabase(this).writableDatabase
        }
        // The sync item is hidden when the database is at version 1.
        if (database!!.version == 1) {
            menu.findItem(R.id.action_synch).isVisible = false
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val version = android.os.Build.VERSION.SDK_INT

        if (item.itemId == R.id.action_set_background) {
            val intent = Intent(this, BackgroundActivity::class.java)
            intent.putExtra("path", getStorageDir("backgrounds").path)
            // Request code 6 comes back to the background branch of onActivityResult.
            startActivityForResult(intent, 6)
        } else if (item.itemId == R.id.action_calendar) {
            val intent = Intent(this, CalendarDialog::class.java)

            val position = findViewById<ViewPager>(R.id.content_pager).currentItem
            // The calendar opens on the current page's date only if that page has a registered
            // fragment; otherwise no time extra is sent.
            if (saveFragment!!.callbacks.containsKey(position)) {
                val relevantFragment = saveFragment!!.callbacks[position]
                intent.putExtra("time", relevantFragment!!.pageDate.time)
            }

            startActivityForResult(intent, REQUEST_CALENDAR)

        } else if (item.itemId == R.id.action_settings) {
            val intent = Intent(this, SettingsActivity::class.java)
            intent.putExtra("BackgroundDirectory", getStorageDir("backgrounds").path)
            startActivity(intent)

        } else if (item.itemId == R.id.action_add_text) {
            // defaultText is read in onCreate and updated whenever DefTextRow changes.
            val text = defaultText

            val intent = Intent(this, EditTextActivity::class.java)
            intent.putExtra("text", text)
            intent.putExtra("item_id", -1)
            startActivityForResult(intent, REQUEST_TEXT_EDIT)

        } else if (item.itemId == R.id.action_camera_capture) {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            val storageDir = getStorageDir("images")
            // The file is named by the current time in milliseconds, so captures made at different
            // moments get distinct files.
            val fileName = String.format("%d.jpg", System.currentTimeMillis())
            mOutputFile = File(storageDir, fileName)

            // Above API 23 a FileProvider content URI is handed to the camera; earlier versions
            // get a plain file URI.
            if (version > android.os.Build.VERSION_CODES.M) {
                photoUri = FileProvider.getUriForFile(this, "ru.example.mydiary.provider", mOutputFile)
            } else {
                photoUri = Uri.fromFile(mOutputFile)
            }

            // The camera writes to photoUri, and only the path kept in mOutputFile is stored later
            // in handleCameraResult.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAMERA_IMAGE)

        } else if (item.itemId == R.id.action_camera_capture2) {
            val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)

            val storageDir = getStorageDir("video")
            val fileName = String.format("%d.mp4", System.currentTimeMillis())
            mOutputFile = File(storageDir, fileName)

            if (version > android.os.Build.VERSION_CODES.M) {
                photoUri = FileProvider.getUriForFile(this, "ru.example.mydiary.provider", mOutputFile)
            } else {
                photoUri = Uri.fromFile(mOutputFile)
            }
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            startActivityForResult(intent, REQUEST_CAMERA_VIDEO)

        } else if (item.itemId == R.id.action_galery_capture) {
            val intent = Intent()
            intent.type = "image/*"
            intent.putExtra("return-data", true)
            // ACTION_GET_CONTENT in a chooser returns a content URI, which handleGalleryResult
            // copies into app storage.
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.select_picture)), REQUEST_GALLERY_IMAGE)

        } else if (item.itemId == R.id.action_galery_capture2) {
            val intent = Intent()
            intent.type = "video/*"
            intent.putExtra("return-data", true)
            intent.action = Intent.ACTION_GET_CONTENT
            startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.select_video)), REQUEST_GALLERY_VIDEO)

        } else if (item.itemId == R.id.action_synch) {
            // SynchModeSelected is stored as a numeric string. "0" means ask each time; any other
            // value is passed to startSynch.
            var mode = Integer.parseInt(mPreferences.getString("SynchModeSelected", "0")!!)

            // A three-item list (drive, network, SD card) is shown, and SelectItemListener
            // receives the choice.
            if (mode == 0) {
                val choiceList = java.util.ArrayList<String>()
                choiceList.add(getString(R.string.use_gdrive))
                choiceList.add(getString(R.string.use_network))
                choiceList.add(getString(R.string.use_sdcard))

                val adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, choiceList)
                val alertBuilder = AlertDialog.Builder(this)
                alertBuilder.setTitle(R.string.select_synch_mode)
                    .setAdapter(adapter, SelectItemListener(this))
                alertBuilder.create().show()
            } else {
                startSynch(mode)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onSharedPreferenceChanged(sharedPreferences: SharedPreferences, key: String) {
        // Пользователь поменял фон по умолчанию
        if ("DefaultBackground" == key) {
            // The new default only goes to pages with no background of their own; pages whose
            // background was set or saved earlier keep theirs.
            val backgroundId = sharedPreferences.getLong(key, 0)
            val background = diaryData.loadBackground(backgroundId)

            val pages = saveFragment!!.callbacks
            for ((_, value) in pages) {
                if (value.background == null) {
                    value.applyBackground(background)
                }
            }
        } else if ("LogLevel" == key) {
            Logger.INSTANCE.setVerbosity(mPreferences.getInt("LogLevel", 0))
        } else if ("DefTextRow" == key) {
            defaultText = mPreferences.getString("DefTextRow", getString(R.string.new_text))
        }

        // Every change, handled above or not, is forwarded to the listeners the page fragments
        // registered.
        for (handler in preferenceListeners!!) {
            handler.onSharedPreferenceChanged(sharedPreferences, key)
        }
    }

    fun editItem(entry: PageStore.EntryRecord?, rowIndex: Int) {
        // 1 - текст, 2 - изображение, 3 - видео
        when (entry!!.type) {
            1 -> {
                val text = entry.data

                val intent = Intent(this, EditTextActivity::class.java)
                intent.putExtra("text", text)
                intent.putExtra("item_id", rowIndex)
                startActivityForResult(intent, REQUEST_TEXT_EDIT)
            }

            2 -> {
                val fileName = entry.data

                val intent = Intent(this, EditImageActivity::class.java)
                intent.putExtra("file_name", fileName)
                intent.putExtra("item_id", rowIndex)
                startActivityForResult(intent, REQUEST_IMAGE_EDIT)
            }

            3 -> {
                val fileName = entry.data
                val useExternalPlayer = mPreferences.getBoolean("UseExtVideoPlayer", false)
                var intent: Intent

                // With the external player preference on, a viewer gets the file through a content
                // URI with read permission; otherwise PlayVideoActivity gets the raw path. Both
                // start without a result.
                if (useExternalPlayer) {
                    intent = Intent(Intent.ACTION_VIEW)
                    intent.setDataAndType(FileProvider.getUriForFile(this, "ru.example.mydiary.provider", File(fileName!!)), "video/*")
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } else {
                    intent = Intent(this, PlayVideoActivity::class.java)
                    intent.putExtra("file_name", fileName)
                }
                startActivity(intent)
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val position = findViewById<ViewPager>(R.id.content_pager).currentItem
        // The index is saved in the bundle, but restorePagerPosition reads the "currentItem"
        // preference kept up to date by PageSelectionListener.
        outState.putInt("currentItem", position)
        // The camera's output file outlives a recreation while the camera app is in front.
        if (::mOutputFile.isInitialized) outState.putString("outputFile", mOutputFile.path)
    }

    fun restorePagerPosition() {
        // With no pages, showDate creates today's page and loads it.
        if (mAdapter.count == 0) {
            showDate(System.currentTimeMillis())
        } else {
            val max = mAdapter.count - 1
            // Defaults to the last page and is clamped: with 5 pages, a stored 7 gives max 4, so
            // page 4 is shown.
            val position = mPreferences.getInt("currentItem", max)
            findViewById<ViewPager>(R.id.content_pager).setCurrentItem(Math.min(position, max))
        }
    }

    fun handleCameraResult(resultCode: Int, type: Int) {
        if (resultCode == RESULT_OK) {
            val position = findViewById<ViewPager>(R.id.content_pager).currentItem

            // The record is only saved and listed if the current page has a registered fragment;
            // otherwise the captured file stays on disk with no record.
            if (saveFragment!!.callbacks.containsKey(position)) {
                val item = PageStore.EntryRecord()
                item.type = type
                // The type (2 image, 3 video) and the file path are all the record stores.
                item.data = mOutputFile.path

                item.page = saveFragment!!.callbacks[position]!!.page
                diaryData.saveContent(item)
                getAdapterAt(position).add(item)
            }
        }
    }

    fun handleGalleryResult(resultCode: Int, imageReturnedIntent: Intent, type: Int) {
        if (resultCode == RESULT_OK) {
            val position = findViewById<ViewPager>(R.id.content_pager).currentItem

            if (saveFragment!!.callbacks.containsKey(position)) {
                val item = PageStore.EntryRecord()
                item.type = type

                // The picked content is copied into the app's own images or video directory, so
                // the record never depends on the source URI.
                val selectedImageUri = imageReturnedIntent.data

                val storageDir = getStorageDir(if (type == 2) "images" else "video")

                val fileName = String.format(if (type == 2) "%d.jpg" else "%d.mp4", System.currentTimeMillis())
                val destFile = File(storageDir, fileName)

                try {
                    val resolver = contentResolver
                    // Either !! throws a NullPointerException when there is no data URI or no
                    // stream can be opened; neither catch below handles that.
                    resolver.openInputStream(selectedImageUri!!)!!.use { inputStream ->
                        FileOutputStream(destFile).use { outputStream ->
                            val bis = BufferedInputStream(inputStream)
                            val buffer = ByteArray(8192)
                            var length: Int
                            // Copies in 8 KB chunks until read returns -1 at end of stream (or 0);
                            // both streams are closed by use.
                            do {
                                length = bis.read(buffer)
                                if (length > 0) {
                                    outputStream.write(buffer, 0, length)
                                }
                            } while (length > 0)
                        }
                    }

                    item.data = destFile.path

                    // The path, page and save are set only after a full copy, so item.data stays
                    // null when an IOException interrupts the copy.
                    item.page = saveFragment!!.callbacks[position]!!.page
                    diaryData.saveContent(item)
                } catch (e: FileNotFoundException) {
                    e.printStackTrace()
                } catch (e: IOException) {
                    e.printStackTrace()
                }

                // A failed copy leaves no file and no saved record, so nothing is listed.
                if (item.data != null) getAdapterAt(position).add(item)
            }
        }
    }

    fun registerFragment(pageNo: Int, fragment: DiaryPageFragment) {
        // Keyed by pager position; a later fragment for the same position replaces the earlier
        // one.
        saveFragment!!.callbacks[pageNo] = fragment
    }

    /**
     * The key is boxed, so removal matches the Int keys put in by registerFragment.
     */
    fun removeFragment(pageNo: Int?) {
        saveFragment!!.callbacks.remove(pageNo)
    }

    fun showDate(date: Long) {
        // Pages are keyed by an eight-digit year-month-day string, the same form stored in
        // page.date.
        val pageDate = DateUtils.formatDate(date, "yyyyMMdd")
        var selectedPage = diaryData.findPageByDate(pageDate)
        // A date with no page gets an empty page saved at once, so the pager always has a page to
        // show.
        if (selectedPage == null) {
            val page = PageStore.Page()
            page.date = pageDate
            diaryData.savePage(page)
            selectedPage = page
        }

        // загружаем страницы, показываем страницу с найденной датой
        mAdapter.loadPages(selectedPage)

        val pager = findViewById<ViewPager>(R.id.content_pager)
        // Reassigning the adapter makes the pager rebuild its fragments for the reloaded page
        // list.
        pager.adapter = mAdapter

        // -1 comes back when the date is not in the loaded list, and then the pager stays where it
        // is.
        val targetIndex = mAdapter.getPositionForDate(selectedPage.date ?: "")
        if (targetIndex >= 0) pager.setCurrentItem(targetIndex)
    }

    fun confirmDelete(entry: PageStore.EntryRecord?, arrayAdapter: RecordListAdapter) {
        val confirmationAlertBuilder = AlertDialog.Builder(this)

        // Nothing is deleted unless the user taps yes; "no" just closes the dialog.
        confirmationAlertBuilder.setTitle(R.string.record_delete)
            .setMessage(R.string.record_delete_quetion)
            .setPositiveButton(R.string.yes, DeleteConfirmListener(entry, arrayAdapter))
            .setNegativeButton(R.string.no, null)
        confirmationAlertBuilder.create().show()
    }

    fun getAdapterAt(pageNo: Int): RecordListAdapter {
        // Precondition: a fragment is registered at pageNo. Otherwise the !! throws, which is why
        // callers check containsKey first.
        return saveFragment!!.callbacks[pageNo]!!.adapter
    }

    fun startSynch(mode: Int) {
        val intent = Intent(this, SynchActivity::class.java)
        intent.putExtra("video", getStorageDir("video").absolutePath)
        intent.putExtra("images", getStorageDir("images").absolutePath)
        intent.putExtra("backgrounds", getStorageDir("backgrounds").absolutePath)
        val requestCode: Int
        // Preference modes map to SynchActivity modes as 1→0 (drive), 2→2 (network), 3→1 (SD
        // card). Each has its own request code, and all of them rebuild the pager on return.
        when (mode) {
            1 -> {
                intent.putExtra("synch_mode", 0)
                requestCode = REQUEST_SYNC_GDRIVE
            }
            2 -> {
                intent.putExtra("synch_mode", 2)
                requestCode = REQUEST_SYNC_NETWORK
            }
            3 -> {
                intent.putExtra("synch_mode", 1)
                requestCode = REQUEST_SYNC_SDCARD
            }
            else -> {
                Toast.makeText(this, R.string.synch_selected_mode_is_bad, Toast.LENGTH_LONG).show()
                return
            }
        }
        startActivityForResult(intent, requestCode)
    }

    /**
     * Gives each stored page its own fragment. Fragments are built from the page's date and
     * position, not from page objects, so the fragment reloads its page from diaryData.
     */
    inner class DiaryPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm) {
        // Даты для каждой страницы
        private val dateIndexes = HashMap<String, Int>()

        /**
         * Ordered as queryPages returns them; index in this list is the pager position.
         */
        private val pages = ArrayList<PageStore.Page>()

        init {
            loadPages(null)
        }

        /**
         * Each fragment gets only the date and position; the position is also its key in the
         * callbacks map.
         */
        override fun getItem(position: Int): Fragment {
            val pageDate = pages[position].date

            val fragment = DiaryPageFragment()
            val args = Bundle()
            args.putString(DiaryPageFragment.PAGE_DATE, pageDate)
            args.putInt(DiaryPageFragment.DIARY_PAGE_POSITION, position)

            fragment.arguments = args

            return fragment
        }

        override fun getCount(): Int {
            return pages.size
        }

        /**
         * Returns -1 for a date with no loaded page.
         */
        fun getPositionForDate(date: String): Int {
            return if (dateIndexes.containsKey(date)) dateIndexes[date]!! else -1
        }

        /**
         * Reloads the page list, passing initial to queryPages, and rebuilds the date-to-index
         * map. notifyDataSetChanged makes the pager ask for the new count.
         */
        fun loadPages(initial: PageStore.Page?) {
            // Загружаем список страниц
            pages.clear()
            pages.addAll(diaryData.queryPages(null, null, null, false, initial))

            dateIndexes.clear()
            for (i in pages.indices) {
                val page = pages.get(i)
                // Each page must have a date; if two pages had the same date, the later index
                // would win.
                dateIndexes[page.date!!] = i
            }
            notifyDataSetChanged()
        }
    }

    /**
     * One diary page as a list of records. It loads its page by date, registers with the activity
     * under its position and listens for text style changes.
     */
    class DiaryPageFragment : ListFragment() {
        var page: PageStore.Page? = null
            private set
        /**
         * Pager position from the arguments, used as the key in the activity's callbacks map.
         */
        private var position = 0

        private var pageView: View? = null

        /**
         * Kept so the same instance can be removed from the shared listener list in onDestroy.
         */
        private var preferenceListener: SharedPreferences.OnSharedPreferenceChangeListener? = null

        /**
         * Only set when the page is found in onCreate; reading it before then throws.
         */
        lateinit var adapter: RecordListAdapter

        val pageDate: Date
            get() = page!!.toDate()

        val background: PageStore.Background?
            get() = page?.background

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)

            var pageDate = ""

            if (arguments != null) {
                // A missing date becomes an empty string, and findPageByDate's result for it
                // leaves page null, which skips the adapter and registration.
                pageDate = arguments!!.getString(PAGE_DATE, "")
                position = arguments!!.getInt(DIARY_PAGE_POSITION, DEFAULT_INDEX)
            }
            page = diaryData.findPageByDate(pageDate)
            if (page != null) {
                adapter = RecordListAdapter(context!!, diaryData.loadPageContents(page!!))
            }

            applyTextStyle()

            // The lambda ignores the key, so any preference change restyles this page's list.
            preferenceListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, s -> applyTextStyle() }
            if (!preferenceListeners!!.contains(preferenceListener)) preferenceListeners!!.add(preferenceListener!!)

            // Only fragments with a page are registered, so getAdapterAt never finds a fragment
            // without an adapter.
            if (page != null)
                (activity as MainActivity).registerFragment(position, this@DiaryPageFragment)

            // Retained, so the fragment instance and its adapter survive activity recreation.
            retainInstance = true
        }

        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View? {
            val view = inflater.inflate(R.layout.record_list, container, false)

            val tv = view.findViewById<TextView>(R.id.text)
            // The header shows the day, the full month name and the year, using the default
            // locale.
            val date = SimpleDateFormat("dd MMMM yyyy").format(page!!.toDate())
            tv.text = date

            pageView = view.findViewById(R.id.layoutPage)

            // Фон не выбран - ставим фон по умолчанию из настроек
            if (page!!.background == null) {
                // A page with no background takes the DefaultBackground preference (0 when unset)
                // and is saved with it, so the default is stored on the page from then on.
                val sPrefs = PreferenceManager.getDefaultSharedPreferences(activity!!)
                page!!.background = diaryData.loadBackground(sPrefs.getLong("DefaultBackground", 0))
                diaryData.savePage(page!!)
            }
            applyBackground(page!!.background)

            return view
        }

        override fun onActivityCreated(savedInstanceState: Bundle?) {
            super.onActivityCreated(savedInstanceState)
            // adapter must already exist here; onCreate only sets it when the page was found.
            listAdapter = adapter
            val list = listView
            // A long press asks to delete that row through the activity's confirmation dialog.
            list.onItemLongClickListener = object : AdapterView.OnItemLongClickListener {
                override fun onItemLongClick(adapterView: AdapterView<*>, view: View, position: Int, id: Long): Boolean {
                    val adapter = this@DiaryPageFragment.adapter
                    (activity as MainActivity).confirmDelete(adapter.getItem(position), adapter)
                    return true
                }
            }
        }

        // A tapped row opens its entry; the row index comes back with the editor's result.
        override fun onListItemClick(l: ListView, v: View, position: Int, id: Long) {
            (activity as MainActivity).editItem(adapter.getItem(position), position)
        }

        /**
         * Undoes onCreate: the listener leaves the shared list, the map entry for this position is
         * removed, and the list is emptied.
         */
        override fun onDestroy() {
            preferenceListeners!!.remove(preferenceListener)
            if (page != null) {
                val context = activity as MainActivity
                context.removeFragment(position)
                this.adapter.clear()
            }
            super.onDestroy()
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        /**
         * Shows a background and records it on the page. A null background clears the drawable,
         * and a failed load leaves it null too.
         */
        fun applyBackground(background: PageStore.Background?) {
            var drawable: Drawable? = null
            if (background != null) {
                try {
                    // Predefined backgrounds are assets opened by name; others are files decoded
                    // through FileUtils.
                    if (background.isPredefined) {
                        drawable = activity!!.assets.open(background.name!!).use { ims -> Drawable.createFromStream(ims, null) }
                    } else {
                        val bitmap = FileUtils.decodeSampledBitmap(
                            context!!,
                            background.name ?: "",
                            0,
                            0)
                        drawable = BitmapDrawable(resources, bitmap)
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }

            // Alpha 150 out of 255 makes the background partly transparent behind the list.
            drawable?.alpha = 150

            if (pageView != null) {
                // Before API 16 only the deprecated setter exists.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                    @Suppress("DEPRECATION") (pageView!!.setBackgroundDrawable(drawable))
                } else {
                    pageView!!.background = drawable
                }
            }

            if (page != null) {
                // A null background counts as id 0 on both sides. Example: a page with background
                // id 3 given null compares 3 to 0, so the page is saved with no background; the
                // same id again causes no write.
                val oldPageBackgroundID = if (page!!.background != null) page!!.background!!.id else 0L

                val newPageBackgroundID = if (background != null) background.id else 0L

                if (oldPageBackgroundID != newPageBackgroundID) {
                    page!!.background = background
                    diaryData.savePage(page!!)
                }
            }
        }

        /**
         * Reads size and colours from preferences and hands them to the adapter. A non-numeric
         * TextSize, or any other exception, is shown as a toast instead of crashing.
         */
        fun applyTextStyle() {
            try {
                val fontSize = Integer.parseInt(mPreferences.getString("TextSize", "14")!!)
                val fontColor = mPreferences.getInt("TextColor", Color.BLACK)
                val backgroundColor = mPreferences.getInt("TextBgColor", Color.CYAN)

                adapter.setStyle(fontSize, fontColor, backgroundColor)
            } catch (ex: Exception) {
                Toast.makeText(activity, ex.localizedMessage, Toast.LENGTH_LONG).show()
            }

        }

        companion object {
            const val PAGE_DATE = "page_date"
            const val DIARY_PAGE_POSITION = "position"
            const val DEFAULT_INDEX = 0
        }
    }

    /**
     * Process-wide state shared by the activity, its page fragments and the listener classes, so
     * all of them see the same database, store and preferences.
     */
    companion object {
        private var filesPath: String = ""
        private var database: SQLiteDatabase? = null
        private var preferenceListeners: ArrayList<SharedPreferences.OnSharedPreferenceChangeListener>? = null
        /**
         * Set in onCreate; the page fragments and PageSelectionListener read it without checks.
         */
        lateinit var mPreferences: SharedPreferences
        lateinit var diaryData: PageStore

        /**
         * Returns the volume root named by ExternalStorageSelected (matched ignoring case),
         * otherwise the first root in the set's iteration order, or null when no volume is found.
         */
        fun getExternalStoragePath(context: Context): String? {
            val availableStorage = getExternalStorageDirs(context).toTypedArray<String>()
            if (availableStorage.size > 0) {
                // The default, availableStorage[0], is the first element of a HashSet, whose order
                // is not fixed.
                val selected = mPreferences.getString("ExternalStorageSelected", availableStorage[0])

                for (d in availableStorage) {
                    if (d.compareTo(selected!!, ignoreCase = true) == 0) {
                        return d
                    }
                }
                // No stored root matched, so the first available one is used.
                return availableStorage[0]
            }
            return null
        }

        /**
         * Collects volume roots. From KitKat on, each per-app external files dir has filesPath cut
         * off; earlier, the output of the mount command is parsed.
         */
        fun getExternalStorageDirs(context: Context): Set<String> {
            var dirs = HashSet<String>()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                val externalDirs = context.getExternalFilesDirs(null)
                if (externalDirs != null && externalDirs.isNotEmpty()) {
                    for (dir in externalDirs) {
                        // недоступный носитель возвращается как null
                        if (dir != null) {
                            // Example: <root>/Android/data/<package>/files becomes <root> once
                            // filesPath is removed.
                            dirs.add(dir.absolutePath.replace(filesPath, ""))
                        }
                    }
                }
            } else {
                // Errors in running or parsing mount are swallowed, so a failure just yields fewer
                // or no roots.
                try {
                    var out = StringBuilder()
                    try {
                        // stderr is merged into stdout, and the whole output is read after the
                        // process ends.
                        val processBuilder = ProcessBuilder("mount").redirectErrorStream(true)
                        val process = processBuilder.start()
                        process.waitFor()
                        val ips = process.inputStream

                        val buffer = ByteArray(1024)
                        var read = ips.read(buffer)
                        while (read != -1) {
                            out.append(String(buffer, 0, read))
                            read = ips.read(buffer)
                        }
                        ips.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    val mountData = out.toString()

                    //parse output
                    val lines = mountData.split("\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    // Lines starting with "asec" are skipped. A line that mentions vold, one of
                    // the listed filesystems and rw adds each space-separated token that contains
                    // "/" and does not start with "vold".
                    for (line in lines) {
                        val lowerline = line.toLowerCase(Locale.ENGLISH)
                        if (lowerline.startsWith("asec")) {
                            //mount point has been encrypted
                        } else if (line.matches( Regex(".*vold.*(vfat|ntfs|exfat|fat32|ext3|ext4).*rw.*"))) {
                            val partitions = line.split(" ".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            for (partition in partitions) {
                                if (partition.contains("/")
                                    && !partition.toLowerCase(Locale.ENGLISH).startsWith("vold")) {
                                    dirs.add(partition)
                                }
                            }
                        }
                    }
                } catch (ex: Exception) {
                }
            }
            return dirs
        }

        /**
         * Opens the writable database on first use and returns the shared handle afterwards.
         */
        @JvmStatic fun getDatabase(context: Context): SQLiteDatabase? {
            if (database == null) {
                database = DiaryDatabase(context).writableDatabase
            }
            return database
        }

        /**
         * Everything after the first dot is returned: "clip.final.mp4" gives "final.mp4", while a
         * name with no dot, or starting with one such as ".nomedia", gives "".
         */
        @JvmStatic fun getFileExtension(fileName: String): String {
            var extension = ""
            if (fileName.indexOf(".") != -1 && fileName.indexOf(".") != 0) {
                extension = fileName.substring(fileName.indexOf(".") + 1)
            }
            return extension
        }
    }
}
