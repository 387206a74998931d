/*
 * Synchronizes the local diary database with a shared copy, moving backgrounds, pages and entries
 * and their media files toward whichever side the record comparison favors. startTask launches
 * SyncTask on an AsyncTask. Its background work opens both stores in prepareSync, then runs up to
 * six passes: backgrounds, pages and entries, each local-to-share and then share-to-local.
 * onFinished then logs the sync window and closes the databases. Subclasses decide where the
 * shared database and media live and how files are stored, deleted, copied and committed. The
 * status, the single task slot, dataChanged and both PageStore handles are shared by the outer
 * class and its inner tasks.
 */
package ru.valsavia.synchronization;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import app.diary.DiaryDatabase;
import app.diary.Logger;
import app.database.PageStore;
import ru.valsavia.mydiary.R;
import ru.valsavia.mydiary.forms.MainActivity;

/**
 * Abstract base for one storage backend: the abstract methods supply the shared database file,
 * media file operations, batch commits and share-side file checks, while this class owns the
 * comparison logic and the task lifecycle.
 */
@SuppressWarnings("ConstantConditions")
public abstract class SynchronizationTask {
    /**
     * Passed both to getDatabasePath and to the DiaryDatabase constructor, so the empty database
     * is created at the path createEmptyDb returns.
     */
    private final String emptyDbName = "empty_diary";
    private final String shareDbName = "shared.db";
    private final String mediaDirName = "media";
    /**
     * Set once in the constructor from createEmptyDb; construction fails if that file cannot be
     * created.
     */
    public File emptyDbFile;
    private SynchActivity activity;
    /**
     * Opened by openShareDb and closed by closeDatabases; the local store wraps the database from
     * MainActivity, which this class never closes.
     */
    private SQLiteDatabase shareSqlite;
    private PageStore shareDb, localDb;
    private SynchStatus status;
    private SynchListener listener;
    private String backgroundsDir, imagesDir, videoDir;
    /**
     * fullSync makes every listing ask for the range (0, -1) and forces startId to 0; dataChanged
     * is set whenever a write goes to the share store.
     */
    private boolean fullSync, dataChanged;
    /**
     * Single slot for either a SyncTask or a ClearTask; while it is non-null, startTask and
     * commitBatchIfNeeded do nothing.
     */
    private AsyncTask<?, ?, ?> task;

    public SynchronizationTask(SynchActivity activity, SynchListener mSynchListener, String mBackgroundsDir,
                               String mImagesDir, String mVideoDir, boolean mFullSync) {
        this.activity = activity;
        listener = mSynchListener;
        backgroundsDir = mBackgroundsDir;
        imagesDir = mImagesDir;
        videoDir = mVideoDir;
        fullSync = mFullSync;
        // noready counts as busy in isBusy, so a new instance reports busy until something moves
        // its status on.
        status = SynchStatus.noready;

        try {
            emptyDbFile = createEmptyDb(activity);
        } catch (Exception ex) {
            Logger.INSTANCE.logError(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
            // Any failure building the empty database is logged and rethrown as an unchecked
            // SynchException with code 0; a null message becomes an empty string.
            throw sneakyThrow(new SynchException(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "", 0));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the SynchException itself propagates; the RuntimeException
        // return type only lets callers write "throw sneakyThrow(...)" so the compiler sees a
        // throw.
        throw (T) thrown;
    }

    private static long lastMediaTime;

    // Media names are the time in milliseconds plus the source extension, for example "12345.png".
    // Each name is at least a millisecond after the one before, so no two copies share a name.
    private static synchronized String newMediaName(String ext) {
        // Static and synchronized, so names stay unique across instances and threads. If the clock
        // reads 1000 and the last name used 1000, the result is 1001; if the clock steps back to
        // 900, it is still 1001.
        lastMediaTime = Math.max(System.currentTimeMillis(), lastMediaTime + 1);
        return String.format("%s.%s", lastMediaTime, ext);
    }

    public final SynchActivity getActivity() {
        return activity;
    }

    public final String getMediaDirName() {
        return mediaDirName;
    }

    public final boolean isFullSync() {
        return fullSync;
    }

    public final boolean isDataChanged() {
        return dataChanged;
    }

    public final PageStore getLocalDb() {
        return localDb;
    }

    public final PageStore getShareDb() {
        return shareDb;
    }

    public final SynchStatus getStatus() {
        return status;
    }

    public final SynchListener getListener() {
        return listener;
    }

    public final String getShareDbName() {
        return shareDbName;
    }

    /**
     * Its absolute path is what openShareDb opens as the share database.
     */
    public abstract File getShareDbFile() throws SynchException;

    /**
     * Receives a local source file and the bare generated name the share record will hold.
     */
    public abstract void storeMediaFile(File srcFile, String dstName);

    /**
     * Receives the bare share-side name stored in a background's name or an entry's data.
     */
    public abstract void deleteMediaFile(String Name);

    /**
     * Copies the share-side name into a full local destination file chosen by the caller.
     */
    public abstract void copyToMediaFile(String srcPath, File dstFile);

    /**
     * Called every batchSize entries in each entries pass, between the two passes and at the end.
     */
    public abstract void commitBatch();

    public void onBeforeSync(){
    }

    /**
     * Unlike setStatus, this also notifies the listener; the tasks call it from their UI-thread
     * callbacks.
     */
    protected final void updateStatus(SynchStatus status) {
        this.status = status;
        listener.onStatusChanged(status);
    }

    /**
     * A false result makes copyLocalEntryToShare store the media again even when the md5 values
     * match.
     */
    public abstract boolean isEntryFileShared(PageStore.EntryRecord record);

    /**
     * Checked only in the share-to-local background pass, where a missing share file can reverse
     * the copy direction.
     */
    public abstract boolean isItemFileShared(PageStore.Background item);

    /**
     * Runs in place of the six passes when commitBatchIfNeeded starts a ClearTask.
     */
    public abstract void syncAllItems() throws SynchException;

    public void onAttach(Activity context) {
    }

    public final boolean isSuccess() {
        return status == SynchStatus.success;
    }

    public final boolean isFailed() {
        return status == SynchStatus.failed;
    }

    public final boolean isReady() {
        return status == SynchStatus.ready;
    }

    public final boolean isRunning() {
        return status == SynchStatus.runing;
    }

    /**
     * noready counts as busy as well as runing.
     */
    public final boolean isBusy() {
        return ((status == SynchStatus.runing) || (status == SynchStatus.noready));
    }

    /**
     * The task slot is shared with commitBatchIfNeeded, so a sync and a clear never run at the
     * same time. The slot is freed again in onPostExecute or onCancelled via clearTask.
     */
    public final void startTask() {
        if (task == null) {
            // The status is set after execute, and a second call is ignored while the slot is
            // filled.
            task = new SyncTask().execute();
            status = SynchStatus.runing;
            Logger.INSTANCE.logInfo("synchranization task started: " + task.toString());
        }
    }

    public final void cancelTask() {
        if (task != null) {
            // cancel(true) may interrupt the worker. The slot stays filled until onCancelled runs,
            // so startTask is refused until then.
            task.cancel(true);
            // Set at once without notifying; onCancelled later repeats it through updateStatus,
            // which does notify.
            status = SynchStatus.canceled;
            Logger.INSTANCE.logInfo("task stopped: " + task.toString());
        }
    }

    public final void clearTask(AsyncTask<?, ?, ?> task) {
        // The argument is ignored, and the slot is always emptied.
        this.task = null;
    }

    public final void setStatus(SynchStatus status) {
        // Changes the status without calling the listener.
        this.status = status;
    }

    public final void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public final void commitBatchIfNeeded() {
        if (task == null) {
            // Shares the slot with startTask, so it only starts when no sync or clear is in
            // progress.
            task = new ClearTask().execute();
            status = SynchStatus.runing;
            Logger.INSTANCE.logInfo("clearing task started: " + task.toString());
        }
    }

    /**
     * Either side null counts as different, so differs(null, null) is true; "a" and "a" are equal
     * and give false.
     */
    private boolean differs(String str1, String str2) {
        if (str1 == null) {
            return true;
        }
        if (str2 == null) {
            return true;
        }
        return !(str1.compareTo(str2) == 0);
    }

    public void openShareDb() throws SynchException {
        String sharedFileName;

        sharedFileName = getShareDbFile().getAbsolutePath();
        // Opening the helper writable creates or upgrades the share file at that path.
        DiaryDatabase helper = new DiaryDatabase(activity,sharedFileName,2);
        shareSqlite = helper.getWritableDatabase();
        if (shareSqlite == null) {
            // The string resource id is used as the exception code.
            throw new SynchException(activity.getString(R.string.open_sharedb_error),R.string.open_sharedb_error);
        }
        shareDb = new PageStore(shareSqlite);
        // The local store is rebuilt on each open from the activity's database.
        localDb = new PageStore(MainActivity.getDatabase(activity));
    }

    public void closeDatabases() {
        if (shareSqlite != null) {
            shareSqlite.close();
            shareSqlite = null;
        }

        // Both handles are nulled, so onFinished must use them before calling this.
        shareDb=null;
        localDb=null;
    }

    /**
     * Copies one local background onto its share record and replaces the share media file with a
     * freshly named copy of the local file.
     */
    public final void copyLocalItemToShare(PageStore.Background lItem, PageStore.Background sItem) throws SynchException {
        Logger.INSTANCE.logInfo("begin L2S_UpdateItem: " + lItem + " -> " + sItem);
        sItem.setPredefined(lItem.isPredefined());
        // A background created on this device is stored on the share under the device uuid with
        // its local id as the row id. A background from another device keeps its own uuid and row
        // id, so each origin has one share identity.
        if (localDb.isLocalUuid(lItem.getUuid())) {
            sItem.setUuid(localDb.getUuid());
            sItem.setRowId(lItem.getId());
        } else {
            sItem.setUuid(lItem.getUuid());
            sItem.setRowId(lItem.getRowId());
        }
        sItem.setRemoved(lItem.isRemoved());

        // The old share file is always dropped first, so a removed item ends with a null name.
        if (sItem.getName() != null) {
            deleteMediaFile(sItem.getName());
            sItem.setName(null);
        }

        if (!sItem.isRemoved()) {
            // A null local name gives File(""), and the extension comes from an empty file name.
            File background = new File(lItem.getName() != null ? lItem.getName() : "");
            final String ext = MainActivity.getFileExtension(background.getName());
            final String NewFileName = newMediaName(ext);
            // For a local "/x/bg.png", with the clock at 12345, the share gets "12345.png" and the
            // record stores that bare name.
            storeMediaFile(background, NewFileName);
            sItem.setName(NewFileName);
        }
        Logger.INSTANCE.logInfo("end L2S_UpdateItem: sItem = " + sItem);
    }

    /**
     * Copies one share background onto its local record. Identity is taken as-is, because the
     * share side already holds the origin uuid and row id.
     */
    public final void copyShareItemToLocal(PageStore.Background sItem, PageStore.Background lItem) throws SynchException {
        Logger.INSTANCE.logInfo("begin S2L_UpdateItem: " + sItem + " -> " + lItem);
        lItem.setPredefined(sItem.isPredefined());
        lItem.setUuid(sItem.getUuid());
        lItem.setRowId(sItem.getRowId());
        lItem.setRemoved(sItem.isRemoved());
        // The old local file is deleted before the new copy, and a removed item ends with a null
        // name.
        if (lItem.getName() != null) {
            File file = new File(lItem.getName() != null ? lItem.getName() : "");
            if (file.exists()) {
                file.delete();
            }
            lItem.setName(null);
        }

        if (!sItem.isRemoved()) {
            final String ext = MainActivity.getFileExtension(sItem.getName() != null ? sItem.getName() : "");
            final String NewFileName = newMediaName(ext);
            // The local record stores a full path under backgroundsDir, while the share record
            // stores only the bare media name.
            File dst = new File(backgroundsDir, NewFileName);
            copyToMediaFile(sItem.getName() != null ? sItem.getName() : "", dst);
            lItem.setName(dst.getPath());
        }
        Logger.INSTANCE.logInfo("end S2L_UpdateItem: litem = " + lItem);
    }

    /**
     * Copies one local entry onto its share record, creating the share page for the entry's date
     * first if needed.
     */
    public final void copyLocalEntryToShare(PageStore.EntryRecord lItem, PageStore.EntryRecord sItem) throws SynchException {
        Logger.INSTANCE.logInfo("begin L2S_UpdateItem: " + lItem + " -> " + sItem);
        if (sItem.getPage() == null) {
            String pageName = lItem.getPage() != null ? lItem.getPage().getDate() : null;
            // A local entry without a page looks up the date "".
            sItem.setPage(shareDb.findPageByDate(pageName != null ? pageName : ""));
        }
        if (sItem.getPage() == null) {
            // A page missing on the share is created from the local page's date and background and
            // saved before the entry, which counts as a data change.
            sItem.setPage(new PageStore.Page());
            if (lItem.getPage() != null) {
                copyLocalPageToShare(lItem.getPage(), sItem.getPage());
            }
            shareDb.savePage(sItem.getPage());
            dataChanged = true;
        }
        sItem.setType(lItem.getType());
        sItem.setTime(lItem.getTime());
        // Same identity mapping as for backgrounds: local-origin entries get the device uuid and
        // their local id as the row id.
        if (localDb.isLocalUuid(lItem.getUuid())) {
            sItem.setUuid(localDb.getUuid());
            sItem.setRowId(lItem.getId());
        } else {
            sItem.setUuid(lItem.getUuid());
            sItem.setRowId(lItem.getRowId());
        }
        sItem.setRemoved(lItem.isRemoved());
        // type 1 entries keep their content inline, other types reference a media file
        if (sItem.isRemoved() || sItem.getType() == 1) {
            if (sItem.getType() == 1) {
                // Type 1 content is copied as-is; removed entries of other types keep their
                // existing data and md5.
                sItem.setData(lItem.getData());
            }
        } else {
            boolean shareFileExists = isEntryFileShared(sItem);
            // The media is stored again when the versions differ or when the share lacks the file.
            // The old share file is deleted only when it exists.
            if (differs(sItem.getMd5(), lItem.getMd5()) || !shareFileExists) {
                if (shareFileExists) {
                    // Deletes the old share file under the name held in the share record's data.
                    deleteMediaFile(sItem.getData() != null ? sItem.getData() : "");
                }
                // With no local data path nothing is stored, and the share record keeps its data
                // and md5.
                if (lItem.getData() != null) {
                    File media = new File(lItem.getData() != null ? lItem.getData() : "");

                    final String ext = MainActivity.getFileExtension(media.getName());
                    final String NewFileName = newMediaName(ext);
                    storeMediaFile(media, NewFileName);
                    sItem.setData(NewFileName);
                    sItem.setMd5(lItem.getMd5());
                }
            }
        }
        Logger.INSTANCE.logInfo("end L2S_UpdateItem: sItem = " + sItem);
    }

    /**
     * Copies one share entry onto its local record, creating the local page for the date if
     * needed; writes here never set dataChanged.
     */
    public final void copyShareEntryToLocal(PageStore.EntryRecord sItem, PageStore.EntryRecord lItem) throws SynchException {
        Logger.INSTANCE.logInfo("begin S2L_UpdateItem: " + sItem + " -> " + lItem);
        if (lItem.getPage() == null) {
            String pageName = sItem.getPage() != null ? sItem.getPage().getDate() : null;
            lItem.setPage(localDb.findPageByDate(pageName != null ? pageName : ""));
        }
        if (lItem.getPage() == null) {
            lItem.setPage(new PageStore.Page());
            if (sItem.getPage() != null) {
                copySharePageToLocal(sItem.getPage(), lItem.getPage());
            }
            localDb.savePage(lItem.getPage());
        }
        lItem.setType(sItem.getType());
        lItem.setTime(sItem.getTime());
        lItem.setUuid(sItem.getUuid());
        lItem.setRowId(sItem.getRowId());
        lItem.setRemoved(sItem.isRemoved());
        if (sItem.isRemoved() || sItem.getType() == 1) {
            if (sItem.getType() == 1) {
                lItem.setData(sItem.getData());
            }
        } else {
            // A null local path gives File(""), which counts as missing and forces a copy.
            File file = new File(lItem.getData() != null ? lItem.getData() : "");
            if (differs(sItem.getMd5(), lItem.getMd5()) || !file.exists()) {
                final String ext = MainActivity.getFileExtension(sItem.getData() != null ? sItem.getData() : "");
                final String NewFileName = newMediaName(ext);
                String lPath;
                // Type 2 media goes to imagesDir and every other non-text type to videoDir.
                if (sItem.getType() == 2) {
                    lPath = imagesDir;
                } else {
                    lPath = videoDir;
                }
                File dest = new File(lPath, NewFileName);
                copyToMediaFile(sItem.getData() != null ? sItem.getData() : "", dest);
                lItem.setData(dest.getAbsolutePath());
                // The old local file is deleted only after the new copy exists and the record
                // points at it. The new name is always fresh, so the two paths differ.
                if (file.exists()) {
                    file.delete();
                }
            }
        }
        Logger.INSTANCE.logInfo("end S2L_UpdateItem: lItem = " + lItem);
    }

    /**
     * Copies the date and, only when the share page lacks a background and the local page has one,
     * resolves the matching share background.
     */
    public final void copyLocalPageToShare(PageStore.Page lPage, PageStore.Page sPage) {
        Logger.INSTANCE.logInfo("begin L2S_UpdateItem: " + lPage + " -> " + sPage);
        sPage.setDate(lPage.getDate());
        if ((sPage.getBackground() == null) && (lPage.getBackground() != null)) {
            PageStore.Background sBkg;
            if (lPage.getBackground().isPredefined()) {
                // Predefined backgrounds are looked up by the same id on both sides; local-origin
                // ones by the device uuid and local id; the rest by their own uuid and row id. The
                // result may be null when nothing matches.
                sBkg = shareDb.loadBackground(lPage.getBackground().getId());
            } else if (localDb.isLocalUuid(lPage.getBackground().getUuid())) {
                sBkg = shareDb.findBackgroundByUuid(localDb.getUuid(), lPage.getBackground().getId());
            } else {
                sBkg = shareDb.findBackgroundByUuid(lPage.getBackground().getUuid() != null ? lPage.getBackground().getUuid() : "", lPage.getBackground().getRowId());
            }
            sPage.setBackground(sBkg);
        }
        Logger.INSTANCE.logInfo("end L2S_UpdateItem: sPage = " + sPage);
    }

    public final void copySharePageToLocal(PageStore.Page sPage, PageStore.Page lPage) {
        Logger.INSTANCE.logInfo("begin S2L_UpdateItem: " + sPage + " -> " + lPage);
        lPage.setDate(sPage.getDate());
        // A local page that already has a background keeps it; only a missing one is filled.
        if ((lPage.getBackground() == null) && (sPage.getBackground() != null))
        {
            PageStore.Background lBkg;
            if (sPage.getBackground().isPredefined()) {
                lBkg = localDb.loadBackground(sPage.getBackground().getId());
            } else if (localDb.isLocalUuid(sPage.getBackground().getUuid())) {
                // A share background of local origin carries the local id as its row id, as set in
                // copyLocalItemToShare, so it is loaded directly by that id.
                lBkg = localDb.loadBackground(sPage.getBackground().getRowId());
            } else {
                lBkg = localDb.findBackgroundByUuid(sPage.getBackground().getUuid() != null ? sPage.getBackground().getUuid() : "", sPage.getBackground().getRowId());
            }
            lPage.setBackground(lBkg);
        }
        Logger.INSTANCE.logInfo("end S2L_UpdateItem: sItem = " + sPage);
    }

    protected final void copyFile(File source, File dest) {
        // Both streams are closed by try-with-resources even when the copy fails.
        try (FileInputStream inStream = new FileInputStream(source);
             FileOutputStream outStream = new FileOutputStream(dest)) {
            byte[] buffer = new byte[1024];
            int read;

            // Copies 1024 bytes at a time and stops when read returns zero or -1.
            while ((read = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, read);
            }

            outStream.flush();
        } catch (IOException ex) {
            Logger.INSTANCE.logError(ex.getLocalizedMessage());
            // An IOException is logged and rethrown unchecked as a SynchException with code 0.
            throw sneakyThrow(new SynchException(ex.getLocalizedMessage(), 0));
        }
    }

    protected final File createEmptyDb(Context context) {
        File dbDir = context.getDatabasePath(emptyDbName);
        String emptyDbPath = dbDir.getPath();
        File emptyDbFile = new File(emptyDbPath);
        // Any previous file is deleted so the helper builds a fresh, empty schema.
        if (emptyDbFile.exists()) {
            emptyDbFile.delete();
        }

        DiaryDatabase diaryDatabase = new DiaryDatabase(context, emptyDbName);
        // Opening writable forces the file to be created; it is closed at once, and only the File
        // is kept.
        SQLiteDatabase emptySQLite = diaryDatabase.getWritableDatabase();
        emptySQLite.close();
        return emptyDbFile;
    }

    /**
     * Reuses SyncTask as an AsyncTask but runs syncAllItems instead of the six passes, so the
     * progress fields stay unused.
     */
    public final class ClearTask extends SyncTask {
        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            try {
                syncAllItems();
            } catch (SynchException se) {
                Logger.INSTANCE.logError(se.getLocalizedMessage());
                // This runs on the worker thread, so the listener's onError must cope with being
                // called off the UI thread.
                listener.onError(se);
                result = false;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                updateStatus(SynchStatus.success);
            } else {
                updateStatus(SynchStatus.failed);
            }
            // Frees the slot after the final status is reported.
            clearTask(null);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            updateStatus(SynchStatus.canceled);
            // A cancelled task never reaches onPostExecute, so the slot is freed here.
            clearTask(null);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    public class SyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * progress is the 0–100 percent within the current pass and passCount the number of passes
         * begun. startId and upperBound bound the modification window, and stamp is lowered to the
         * oldest overwritten modification time.
         */
        private int progress, passCount, startId, upperBound, stamp;
        /**
         * batchSize sets how often commitBatch runs in the entries passes; progressScale matches
         * the six passes.
         */
        private final int batchSize = 50, progressScale = 6;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean result = true;
            try {
                // A SynchException from prepareSync skips the inner block, so onFinished is not
                // reached on that path.
                prepareSync();
                try {
                    syncItems();
                    syncPages();
                    syncEntries();
                    // A cancelled run still closes the databases but does not log the sync window.
                    onFinished(!isCancelled());
                } catch (Exception ex) {
                    Logger.INSTANCE.logError(ex.getLocalizedMessage());
                    // On any failure the databases are closed without saving state, and the
                    // exception is rethrown so the outer handler reports it to the listener.
                    onFinished(false);
                    throw ex;
                }
            } catch (SynchException se) {
                Logger.INSTANCE.logError(se.getLocalizedMessage());
                listener.onError(se);
                result = false;
            } catch (Exception ex) {
                Logger.INSTANCE.logError(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
                // Anything other than a SynchException is reported the same way, as a failed run.
                listener.onError(new SynchException(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "", 0));
                result = false;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Runs on the UI thread, so the listener sees the final status there, and the slot is
            // freed only after that.
            super.onPostExecute(result);
            if (result) {
                updateStatus(SynchStatus.success);
            } else {
                updateStatus(SynchStatus.failed);
            }

            clearTask(null);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            updateStatus(SynchStatus.canceled);
            // A cancelled task never reaches onPostExecute, so the slot is freed here.
            clearTask(null);
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
            // During the third pass, item 5 of 20 reports (3, 6, 25).
            listener.onProgress(passCount, progressScale, progress);
        }

        public final void setProgressValue(int value) {
            progress = value;
            // publishProgress posts onProgressUpdate to the UI thread, so the listener may see a
            // later value than the one set here.
            publishProgress();
        }

        public final void onFinished(boolean Ok) {
            if (Ok) {
                if (shareDb != null) {
                    // Both stores record the same device uuid, stamp and upperBound; prepareSync
                    // reads getLastSyncFor for that uuid from both and takes the smaller value.
                    shareDb.logSync(localDb.getUuid(), stamp, upperBound);
                }
                if (localDb != null) {
                    localDb.logSync(localDb.getUuid(), stamp, upperBound);
                }
            }
            closeDatabases();
        }

        public final void prepareSync() throws SynchException {
            openShareDb();

            // The smaller of the two values, so neither store misses records the other has not yet
            // seen.
            startId = Math.min(shareDb.getLastSyncFor(localDb.getUuid()), localDb.getLastSyncFor(localDb.getUuid()));
            // Seconds since the epoch, never earlier than the share's last recorded sync time. If
            // the share holds 1700 and now is 1600, both stamp and upperBound start at 1700.
            stamp = upperBound = Math.max(shareDb.getLastSyncTime(), (int) (System.currentTimeMillis() / 1000));

            if (fullSync) {
                startId = 0;
            }
        }

        public final void syncItems() {
            if (isCancelled()) {
                return;
            }

            // First background pass: local backgrounds in the window are compared with their share
            // counterparts.
            passCount++;
            progress = 0;
            final ArrayList<PageStore.Background> data;
            if (fullSync) {
                data = localDb.listBackgroundsModifiedBetween(0, -1);
            } else {
                data = localDb.listBackgroundsModifiedBetween(startId, upperBound);
            }
            for (int i = 0, count = data.size(); i < count; i++) {
                if (isCancelled())
                    return;
                // Division happens only inside the loop, so the size is non-zero; item 25 of 50
                // reports 50.
                setProgressValue(i * 100 / data.size());

                // Predefined backgrounds exist on both sides and are never copied.
                if (data.get(i).isPredefined()) {
                    continue;
                }
                PageStore.Background sItem;
                if (localDb.isLocalUuid(data.get(i).getUuid())) {
                    sItem = shareDb.findBackgroundByUuid(localDb.getUuid(), data.get(i).getId());
                } else {
                    sItem = shareDb.findBackgroundByUuid(data.get(i).getUuid() != null ? data.get(i).getUuid() : "", data.get(i).getRowId());
                }
                // A missing counterpart is compared as a blank Background, which decides whether
                // it gets filled.
                if (sItem == null) {
                    sItem = new PageStore.Background();
                }

                int diff = data.get(i).compareTo(sItem);
                // Positive means the local record wins and is pushed to the share, negative means
                // the share wins, and zero leaves both as they are.
                if (diff > 0) {
                    // stamp drops to the modification time of the side about to be overwritten.
                    if (stamp > sItem.getModificationTime()) {
                        stamp = sItem.getModificationTime();
                    }
                    try {
                        copyLocalItemToShare(data.get(i), sItem);
                        shareDb.saveBackground(sItem, data.get(i).getModificationTime());
                        dataChanged = true;
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        // A failed item is reported and the loop moves on.
                        listener.onError(se);
                    }
                } else if (diff < 0) {
                    if (stamp > data.get(i).getModificationTime()) {
                        stamp = data.get(i).getModificationTime();
                    }
                    try {
                        copyShareItemToLocal(sItem, data.get(i));
                        localDb.saveBackground(data.get(i), sItem.getModificationTime());
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                }
            }
            setProgressValue(100);
            if (isCancelled())
                return;
            // Second background pass: the same check from the share side, for changes made on
            // other devices.
            passCount++;
            progress = 0;

            final ArrayList<PageStore.Background> data1;
            if (fullSync) {
                data1 = shareDb.listBackgroundsModifiedBetween(0, -1);
            } else {
                data1 = shareDb.listBackgroundsModifiedBetween(startId, upperBound);
            }
            for (int i = 0, count = data1.size(); i < count; i++) {
                if (isCancelled())
                    return;
                setProgressValue(i * 100 / data1.size());

                if (data1.get(i).isPredefined()) {
                    continue;
                }
                PageStore.Background lItem;
                if (localDb.isLocalUuid(data1.get(i).getUuid())) {
                    // Local-origin share records carry the local id as their row id.
                    lItem = localDb.loadBackground(data1.get(i).getRowId());
                } else {
                    lItem = localDb.findBackgroundByUuid(data1.get(i).getUuid() != null ? data1.get(i).getUuid() : "", data1.get(i).getRowId());
                }
                if (lItem == null) {
                    lItem = new PageStore.Background();
                }

                int diff = data1.get(i).compareTo(lItem);
                // an existing local file wins over a shared item whose file the share lacks
                if (!data1.get(i).isRemoved() && !isItemFileShared(data1.get(i))) {
                    File file = new File(lItem.getName() != null ? lItem.getName() : "");
                    if (file.exists()) {
                        // Forces the local-to-share branch, so the local file is uploaded again.
                        diff = -1;
                    }
                }
                if (diff > 0) {
                    if (stamp > lItem.getModificationTime()) {
                        stamp = lItem.getModificationTime();
                    }
                    try {
                        copyShareItemToLocal(data1.get(i), lItem);
                        localDb.saveBackground(lItem, data1.get(i).getModificationTime());
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                } else if (diff < 0) {
                    if (stamp > data1.get(i).getModificationTime()) {
                        stamp = data1.get(i).getModificationTime();
                    }
                    try {
                        copyLocalItemToShare(lItem, data1.get(i));
                        shareDb.saveBackground(data1.get(i), lItem.getModificationTime());
                        dataChanged = true;
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                }
            }
            setProgressValue(100);
        }

        public final void syncPages() {
            if (isCancelled())
                return;
            passCount++;
            progress = 0;
            // Pages are scanned whole, not limited to the time window.
            ArrayList<PageStore.Page> pages = localDb.queryPages(null, null, null, false, null);
            for(int i = 0, count = pages.size(); i < count; i++) {
                if (isCancelled()) {
                    return;
                }
                setProgressValue(i*100/pages.size());
                PageStore.Page sPage = shareDb.findPageByDate(pages.get(i).getDate() != null ? pages.get(i).getDate() : "");
                // Pages missing on the other side are not created here; the entries passes create
                // them.
                if (sPage != null) {
                    // Acts only when exactly one side has a background. When both have one,
                    // differing backgrounds are left alone; when only the share has one, the copy
                    // changes just the date.
                    if ((sPage.getBackground() == null) != (pages.get(i).getBackground() == null)) {
                        copyLocalPageToShare(pages.get(i), sPage);
                        shareDb.savePage(sPage);
                        dataChanged = true;
                    }
                }
            }
            setProgressValue(100);
            if (isCancelled())
                return;
            passCount++;
            progress = 0;
            ArrayList<PageStore.Page> Spages = shareDb.queryPages(null, null, null, false, null);
            for(int i = 0, count = Spages.size(); i < count; i++) {
                if (isCancelled())
                    return;
                setProgressValue(i * 100 / Spages.size());

                // A page with a null date is looked up as "".
                PageStore.Page lPage = localDb.findPageByDate(Spages.get(i).getDate() != null ? Spages.get(i).getDate() : "");
                if (lPage != null) {
                    if ((Spages.get(i).getBackground() == null) != (lPage.getBackground() == null)) {
                        copySharePageToLocal(Spages.get(i), lPage);
                        localDb.savePage(lPage);
                    }
                }
            }
            setProgressValue(100);
        }

        public final void syncEntries() throws SynchException {
            if (isCancelled()) {
                return;
            }

            // First entries pass; onFileChanged receives descriptive text about each step, not a
            // file path.
            passCount++;
            progress = 0;
            final ArrayList<PageStore.EntryRecord> data;
            if (fullSync) {
                data = localDb.loadContentsModifiedBetween(0, -1);
                listener.onFileChanged(String.format("select localDB: %d records", data.size()));
            } else {
                data = localDb.loadContentsModifiedBetween(startId, upperBound);
                listener.onFileChanged(String.format("select localDB(%d,%d): %d records", startId, upperBound, data.size()));
            }

            for (int i = 0, count = data.size(); i < count; i++) {
                if (isCancelled())
                    return;
                setProgressValue(i * 100 / data.size());
                // Commits at items 0, 50, 100 and so on, before each batch is handled.
                if ((i % batchSize) == 0) {
                    commitBatch();
                }

                PageStore.EntryRecord sRecord;
                if (localDb.isLocalUuid(data.get(i).getUuid())) {
                    sRecord = shareDb.findContentByUuid(localDb.getUuid(), data.get(i).getId());
                } else {
                    sRecord = shareDb.findContentByUuid(data.get(i).getUuid() != null ? data.get(i).getUuid() : "", data.get(i).getRowId());
                }
                if (sRecord == null) {
                    sRecord = new PageStore.EntryRecord();
                }

                // Same rule as for backgrounds: positive pushes local to share, negative pulls
                // from share.
                int diff = data.get(i).compareTo(sRecord);
                if (diff > 0) {
                    listener.onFileChanged(String.format("local(%s) -> share(%s)", data.get(i).summary(), sRecord.summary()));

                    if (stamp > sRecord.getModificationTime()) {
                        stamp = sRecord.getModificationTime();
                    }
                    try {
                        copyLocalEntryToShare(data.get(i), sRecord);
                        shareDb.saveContent(sRecord, data.get(i).getModificationTime());
                        dataChanged = true;
                    } catch(Exception ex) {
                        Logger.INSTANCE.logError(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "");
                        throw new SynchException(ex.getLocalizedMessage() != null ? ex.getLocalizedMessage() : "", 0);
                    }
                } else if (diff < 0) {
                    listener.onFileChanged(String.format("local(%s) <- share(%s)", data.get(i).summary(), sRecord.summary()));
                    if (stamp > data.get(i).getModificationTime()) {
                        stamp = data.get(i).getModificationTime();
                    }
                    try {
                        copyShareEntryToLocal(sRecord, data.get(i));
                        localDb.saveContent(data.get(i), sRecord.getModificationTime());
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                }
            }

            setProgressValue(100);
            if (isCancelled()) {
                return;
            }
            // Commits the last local-to-share batch before the share-side pass begins.
            commitBatch();
            passCount++;
            progress = 0;
            final ArrayList<PageStore.EntryRecord> data1;
            if (fullSync) {
                data1 = shareDb.loadContentsModifiedBetween(0, -1);
                listener.onFileChanged(String.format("select shareDB: %d records", data1.size()));
            } else {
                data1 = shareDb.loadContentsModifiedBetween(startId, upperBound);
                listener.onFileChanged(String.format("select shareDB(%d,%d): %d records", startId, upperBound, data1.size()));
            }
            for(int i = 0, count = data1.size(); i < count; i++) {
                if (isCancelled())
                    return;
                setProgressValue(i * 100 / data1.size());
                if ((i % batchSize) == 0) {
                    commitBatch();
                }
                PageStore.EntryRecord lRecord;
                if (localDb.isLocalUuid(data1.get(i).getUuid())) {
                    // A local-origin record on the share carries the local id as its row id, so it
                    // is loaded directly.
                    lRecord = localDb.loadContent(data1.get(i).getRowId());
                } else {
                    lRecord = localDb.findContentByUuid(data1.get(i).getUuid() != null ? data1.get(i).getUuid() : "", data1.get(i).getRowId());
                }
                // A share entry unknown locally is compared as a blank record, so a newer share
                // entry gets created locally.
                if (lRecord == null) {
                    lRecord = new PageStore.EntryRecord();
                }

                int diff = data1.get(i).compareTo(lRecord);
                if(diff > 0) {
                    listener.onFileChanged(String.format("share(%s) -> local(%s)", data1.get(i).summary(), lRecord.summary()));

                    if (stamp > lRecord.getModificationTime()) {
                        stamp = lRecord.getModificationTime();
                    }
                    try {
                        copyShareEntryToLocal(data1.get(i),lRecord);
                        localDb.saveContent(lRecord, data1.get(i).getModificationTime());
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                } else if (diff < 0) {
                    listener.onFileChanged(String.format("share(%s) <- local(%s)", data1.get(i).summary(), lRecord.summary()));

                    if (stamp > data1.get(i).getModificationTime()) {
                        stamp = data1.get(i).getModificationTime();
                    }
                    try {
                        copyLocalEntryToShare(lRecord, data1.get(i));
                        shareDb.saveContent(data1.get(i), lRecord.getModificationTime());
                        dataChanged = true;
                    } catch (SynchException se) {
                        Logger.INSTANCE.logError(se.getLocalizedMessage());
                        listener.onError(se);
                    }
                }
            }
            setProgressValue(100);
            // Commits the last partial batch of the share-side pass.
            commitBatch();
        }
    }
}
