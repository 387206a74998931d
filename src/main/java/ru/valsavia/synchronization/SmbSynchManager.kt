/*
 * Synchronizes the diary with an SMB network share through jcifs. Construction reads the share URL
 * and credentials from default shared preferences and connects, building a root directory named
 * after the app package with a media directory inside it; if the URL is too short, a settings
 * dialog is shown instead, and it saves the values and reconnects. openShareDb downloads the
 * shared database to a local temp file for the base class to work on, and closeDatabases uploads
 * it back; commitBatch repeats that close and open when data has changed. Media files are copied
 * to and from the media directory, and jcifs or I/O failures are logged and rethrown as
 * SynchException.
 */
package ru.valsavia.synchronization

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.EditText
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.database.PageStore.Background
import app.database.PageStore.EntryRecord
import app.diary.Logger
import jcifs.smb.NtlmPasswordAuthentication
import jcifs.smb.SmbException
import jcifs.smb.SmbFile
import jcifs.smb.SmbFileInputStream
import jcifs.smb.SmbFileOutputStream
import ru.valsavia.mydiary.R
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Implementation of network synchronization
 */
class SmbSynchManager(activity: SynchActivity,
                      listener: SynchListener,
                      backgrounds: String,
                      images: String,
                      video: String,
                      synchronizeUnknown: Boolean
) : SynchronizationTask(activity, listener, backgrounds, images, video, synchronizeUnknown) {

    /**
     * Assigned in connect only after the URL check passes, so every method that builds an SmbFile
     * depends on a successful connect.
     */
    lateinit var auth: NtlmPasswordAuthentication
    private var rootDir: SmbFile? = null
    private var mediaDir: SmbFile? = null
    /**
     * Non-null exactly while the shared database is open: openShareDb refuses to run when it is
     * set and closeDatabases refuses when it is not.
     */
    private var tempDbFile: File? = null
    private val dbName = "shared.db"
    val urlKey = "network_storage_url"
    val userKey = "network_storage_user"
    val passwordKey = "network_storage_password"
    var prefs: SharedPreferences
    var url: String? = ""
    var user: String? = ""
    var password: String? = ""


    /**
     * status starts as noready and is changed only by connect, which also reports it to the
     * listener.
     */
    init {
        status = SynchStatus.noready
        prefs = PreferenceManager.getDefaultSharedPreferences(activity)
        url = prefs.getString(urlKey, "")
        user = prefs.getString(userKey, "")
        password = prefs.getString(passwordKey, "")

        connect(activity)

        Logger.INSTANCE.logInfo("SMBSynchManager instance created")
    }

    override fun getShareDbFile(): File? = tempDbFile

    override fun openShareDb()
    {
        if (tempDbFile != null)
        {
            Logger.INSTANCE.logError("sharedb is open alread")
            throw SynchException(activity.getString(R.string.share_db_is_open_already), R.string.share_db_is_open_already)
        }

        try {
            // The local working copy gets a fresh unique name in the system temp directory on each
            // open.
            tempDbFile = File.createTempFile(dbName, "db")

            // getRootDir creates the root directory if it is missing; its path already ends with
            // "/", so the name is appended directly.
            val shareFile = SmbFile(getRootDir().path + shareDbName, auth)

            if (shareFile.exists()) {
                downloadStream(shareFile, tempDbFile!!)
            } else {
                // When the share has no database yet, the working copy starts from the base
                // class's empty database.
                copyFile(emptyDbFile!!, tempDbFile!!)
            }

        }catch(ex : Exception) {
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            // The unfinished copy is dropped, so a later open is not refused as already open.
            tempDbFile?.delete()
            tempDbFile = null
            throw SynchException(ex.localizedMessage ?: "", 0)
        }

        // The base class is opened only after the temp file holds the data it will read.
        super.openShareDb()

        Logger.INSTANCE.logInfo("sharedb open succedded")
    }

    fun connect(activity: Activity) {
        // Timeouts are in milliseconds (120 s and 140 s) and are set as process-wide system
        // properties before any SmbFile is built here.
        System.setProperty("jcifs.smb.client.responseTimeout", "120000")
        System.setProperty("jcifs.smb.client.soTimeout", "140000")

        // Any open working copy is discarded without being uploaded, so reconnecting drops unsaved
        // shared changes.
        if (tempDbFile != null && tempDbFile!!.exists())
        {
            tempDbFile!!.delete()
        }
        tempDbFile = null

        normalizeUrl()

        if (url == null || url!!.length < 8)
        {
            onAttach(activity)
            return
        }

        try {
            // With no user name the shared anonymous authentication is used. A null or empty password is passed
            // as "".
            auth = if (!user.isNullOrEmpty()) NtlmPasswordAuthentication("", user, if (!password.isNullOrEmpty()) password else "") else NtlmPasswordAuthentication.ANONYMOUS

            rootDir = SmbFile(url + activity.packageName + "/", auth)
            mediaDir = SmbFile(rootDir!!.path + mediaDirName + "/", auth)

            status = SynchStatus.ready
        }catch(ex: Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            Toast.makeText(activity, ex.localizedMessage, Toast.LENGTH_SHORT).show()
            status = SynchStatus.failed

        }

        Logger.INSTANCE.logInfo(StringBuilder()
                .append("SMBSynchManager instance  initialize:")
                .append(String.format("mStatus = %s, ", status.toString()))
                .append(String.format("mRootDir = '%s', ", rootDir?.path))
                .append(String.format("mMediaDir = '%s', ", mediaDir?.path))
                .append(String.format("mUrl = '%s', ", url))
                .append("auth: ").append(auth.name)
                .toString())

        // Reached with status ready or failed, so the listener hears about both outcomes.
        listener.onStatusChanged(status)
    }

    fun normalizeUrl()
    {
        // Idempotent: a URL that already has the prefix and trailing slash is left unchanged.
        if (!url!!.startsWith("smb://"))
            url = "smb://$url"

        if (!url!!.endsWith("/"))
            url += "/"
    }

    override fun closeDatabases()
    {
        // The base class closes first; if no working copy is open, the exception comes after that
        // close.
        super.closeDatabases()

        if (tempDbFile == null)
            throw SynchException(activity.getString(R.string.share_db_is_not_open), R.string.share_db_is_not_open)

        // Overwrites the shared database on the share. If the upload throws, the temp file and
        // tempDbFile stay as they are.
        uploadTo(tempDbFile!!, getRootDir(), shareDbName)
        tempDbFile!!.delete()
        tempDbFile = null
        Logger.INSTANCE.logInfo("sharedb close succedded")
    }

    override fun isItemFileShared(item: Background) : Boolean
    {
        try {
            // getMediaDir creates the media directory when it is missing, so this check can write
            // to the share.
            val file = SmbFile(getMediaDir().path + item.name, auth)
            return file.exists()
        } catch(ex : Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }
    }

    override fun isEntryFileShared(item : EntryRecord) : Boolean
    {
        // A record with no file name never counts as shared and never touches the network.
        return if (item.data == null) false else
            try {
                SmbFile(getMediaDir().path + item.data, auth).exists()
            } catch(ex : Exception){
                Logger.INSTANCE.logError(ex.localizedMessage ?: "")
                throw SynchException(ex.localizedMessage ?: "", 0)
            }

    }


    /**
     * The dialog is prefilled with the current values and has only a positive button, so
     * dismissing it leaves status and preferences unchanged.
     */
    override fun onAttach(context: Activity) {

        val builder = AlertDialog.Builder(activity)
        val inflater = activity.layoutInflater
        val dialogView = inflater.inflate(R.layout.smb_settings, null)
        val urlEdit = dialogView.findViewById<View>(R.id.etURL) as EditText
        val userEdit = dialogView.findViewById<View>(R.id.etUser) as EditText
        val passwordEdit = dialogView.findViewById<View>(R.id.etPassword) as EditText
        urlEdit.setText(url)
        userEdit.setText(user)
        passwordEdit.setText(password)

        builder.setTitle(R.string.smb_settings)
                .setView(dialogView)
                .setPositiveButton(R.string.yes, object : DialogInterface.OnClickListener {
                    override fun onClick(di : DialogInterface, i : Int)
                    {
                        url = urlEdit.text.toString()
                        user = userEdit.text.toString()
                        password = passwordEdit.text.toString()

                        // The URL is normalized before it is saved, so the stored form is the
                        // normalized one.
                        normalizeUrl()

                        val editor = prefs.edit()
                        editor.putString(urlKey, url)
                        editor.putString(userKey, user)
                        editor.putString(passwordKey, password)
                        editor.apply()

                        // If the new URL is still shorter than 8 characters after normalizing,
                        // connect opens this dialog again.
                        connect(activity)
                    }
                })

        val dlg = builder.create()
        dlg.show()

    }

    /**
     * Store media file to the media dir
     *
     * @param source - SRC media file
     * @param target - DEST media file name
     */
    override fun storeMediaFile(source : File, target: String)
    {
        // The target name is placed directly inside the media directory; an existing file of that
        // name is overwritten.
        uploadTo(source, getMediaDir(), target)
    }

    fun uploadStream(source : File, target : SmbFile)
    {
        try {
            // The inner use closes the local input before the flush, and the outer use closes the
            // SMB stream afterwards. Copying stops when read returns 0 or -1.
            SmbFileOutputStream(target).use { smbFileOutputStream ->
                FileInputStream(source).use { fzs ->
                    val bytes = ByteArray(1024)
                    var length: Int

                    while (fzs.read(bytes ).also { length = it } > 0) {
                        //Write file data to stream
                        smbFileOutputStream.write(bytes, 0, length)
                    }
                }
                smbFileOutputStream.flush()
            }
        }catch(ex : Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }


    }

    fun downloadStream(source : SmbFile, target : File)
    {
        try {
            // FileOutputStream truncates the target, so a failed download leaves a partial local
            // file.
            FileOutputStream(target).use { fzs ->
                SmbFileInputStream(source).use { smbFileInputStream ->
                    val bytes = ByteArray(1024)
                    var length: Int

                    while (smbFileInputStream.read(bytes ).also { length = it } > 0) {
                        //Write file data to stream
                        fzs.write(bytes, 0, length)
                    }
                }
                fzs.flush()
            }
        }catch(ex : Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }


    }

    /**
     * Children are handled before the directory itself. Only SmbException is converted to SynchException;
     * other exceptions pass through unchanged.
     */
    fun deleteRecursive(file: SmbFile) {
        try {

            if (file.isDirectory) {
                val files = file.listFiles()

                if (files != null) {
                    for (child in files) deleteRecursive(child)
                }
            }

            // Runs after all children are removed, because a directory can only be deleted once it
            // is empty.
            file.delete()
            Logger.INSTANCE.logInfo("delete succedded: " + file.path)
        } catch (ex: SmbException) {
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }
    }

    fun getMediaDir(): SmbFile {
        // mediaDir is null when connect stopped at the URL check or failed before building the
        // directories.
        val result = mediaDir ?: throw SynchException(
                activity.getString(R.string.ext_storage_not_found), R.string.ext_storage_not_found)

        try {
            // Each call costs a round trip to check existence and creates the whole directory
            // chain if it is missing.
            if (!result.exists()) result.mkdirs()
        }catch(ex : SmbException){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }

        return result
    }

    fun getRootDir(): SmbFile {
        val result = rootDir ?: throw SynchException(
                activity.getString(R.string.ext_storage_not_found), R.string.ext_storage_not_found)

        try {
            if (!result.exists()) result.mkdirs()
        }catch(ex : SmbException){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }

        return result
    }

    /**
     * Wipes the app's whole root directory on the share, including the shared database and all
     * media; the next getRootDir or getMediaDir call recreates the directories.
     */
    override fun syncAllItems() {
        deleteRecursive(getRootDir())
    }

    /**
     * The directory path ends with "/", so the target name is appended as-is. Any failure,
     * including a SynchException from uploadStream, is rethrown with code 0.
     */
    fun uploadTo(source: File, targetSmabDir: SmbFile, target: String) {
        try {
            if (!targetSmabDir.exists())
                targetSmabDir.mkdirs()

            uploadStream(source, SmbFile(targetSmabDir.path + target, auth))
            Logger.INSTANCE.logInfo(String.format("file uploaded: '%s' <- '%s'", target, source.path))
        } catch (ex: Exception) {
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }
    }


    override fun deleteMediaFile(fileName : String)
    {
        try {
            val file = SmbFile(getMediaDir().path + fileName, auth)

            // A file that is already absent is not treated as an error.
            if (file.exists()) {
                file.delete()
            }
        }catch(ex : Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }
    }


    override fun copyToMediaFile(source : String, target: File)
    {
        try {
            val scrFile = SmbFile(getMediaDir().path + source, auth)

            if (!scrFile.exists()) {
                // This exception is caught by the catch below and rethrown with the same message
                // and code 0.
                throw SynchException(activity.getString(R.string.media_file_not_found), R.string.media_file_not_found)
            }

            downloadStream(scrFile, target)

            Logger.INSTANCE.logInfo(String.format("file downloaded: '%s' -> '%s'", target.path, source))
        }catch(ex : Exception){
            Logger.INSTANCE.logError(ex.localizedMessage ?: "")
            throw SynchException(ex.localizedMessage ?: "", 0)
        }
    }

    override fun commitBatch()
    {
        // Uploads the working copy and then downloads it fresh; closeDatabases clears tempDbFile,
        // which openShareDb requires to be null.
        if (isDataChanged) {
            closeDatabases()
            isDataChanged = false
            openShareDb()
        }
    }
}
