/*
 * Synchronizes the diary with a backup folder on external storage: the share database sits in
 * Backup/<package>/ and media files in a subfolder named by getMediaDirName. The constructor sets
 * both paths and the status, asking for storage write permission when it is not granted. Without
 * an external storage path, both paths stay null and each path getter throws a SynchException with
 * the ext_storage_not_found code. commitBatch stores changes by closing and reopening the share
 * database.
 */
package ru.valsavia.synchronization;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

import app.database.PageStore.Background;
import app.database.PageStore.EntryRecord;
import kotlin.UninitializedPropertyAccessException;
import ru.valsavia.mydiary.R;
import ru.valsavia.mydiary.forms.MainActivity;

public final class LocalSynchManager extends SynchronizationTask {
    /**
     * Null when external storage was missing at construction; the getters below turn that into an
     * error.
     */
    private File backupDir;
    private File backupRoot;

    @Override
    public void openShareDb() {
        try {
            File backupRoot = this.getBackupRoot();
            File dbFile = new File(backupRoot, this.getShareDbName());
            // A missing share database is first seeded by copying the emptyDbFile template, so
            // super.openShareDb finds a file to open.
            if (!dbFile.exists()) {
                File emptyDbFile = this.emptyDbFile;
                if (emptyDbFile == null) {
                    throw new UninitializedPropertyAccessException("lateinit property emptyDbFile has not been initialized");
                }

                this.copyFile(emptyDbFile, dbFile);
            }
            super.openShareDb();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isItemFileShared(Background item) {
        String fileName = item.getName();
        if (fileName == null) {
            fileName = "";
        }

        return (new File(this.getBackupDir(), fileName)).exists();
    }

    @Override
    public boolean isEntryFileShared(EntryRecord item) {
        // An entry without data has no media file and counts as not shared.
        if (item.getData() == null) {
            return false;
        } else {
            String fileName = item.getData();
            if (fileName == null) {
                fileName = "";
            }

            return (new File(this.getBackupDir(), fileName)).exists();
        }
    }

    @Override
    public void storeMediaFile(File source, String target) {
        this.copyFile(source, new File(this.getBackupDir(), target));
    }

    /**
     * Creates the directory and any parents on demand, so callers can write into it directly.
     */
    public final File getBackupDir() {
        try {
            if (this.backupDir == null) {
                String message = this.getActivity().getString(R.string.ext_storage_not_found);
                throw new SynchException(message, R.string.ext_storage_not_found);
            } else {
                if (!this.backupDir.exists()) {
                    this.backupDir.mkdirs();
                }

                return this.backupDir;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    public final File getBackupRoot() {
        try {
            if (this.backupRoot == null) {
                String msg = this.getActivity().getString(R.string.ext_storage_not_found);
                throw new SynchException(msg, R.string.ext_storage_not_found);
            }
            else {
                if (!this.backupRoot.exists()) {
                    this.backupRoot.mkdirs();
                }

                return this.backupRoot;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void syncAllItems() {
        // Removes the whole backup tree, share database and media included; getBackupRoot first
        // recreates the root, which is then deleted with everything else.
        deleteRecursively(getBackupRoot());
    }

    /**
     * Children go first because File.delete fails on a non-empty directory. A null listFiles
     * result, which comes from an I/O error, skips straight to deleting the entry itself, and
     * failed deletes go unreported.
     */
    public final void deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteRecursively(f);
                }
            }
        }

        file.delete();
    }

    @Override
    public void deleteMediaFile(String fileName) {
        File targetFile = new File(this.getBackupDir(), fileName);
        // A missing file is ignored here without error.
        if (targetFile.exists()) {
            targetFile.delete();
        }
    }

    @Override
    public void copyToMediaFile(String source, File target) {
        try {
            File sourceFile = new File(this.getBackupDir(), source);
            if (!sourceFile.exists()) {
                String message = this.getActivity().getString(R.string.media_file_not_found);
                throw new SynchException(message, R.string.media_file_not_found);
            }

            this.copyFile(sourceFile, target);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void commitBatch() {
        // Changes are committed by closing the share database and opening it again, with the flag
        // cleared in between; nothing happens when no data changed.
        if (this.isDataChanged()) {
            this.closeDatabases();
            this.setDataChanged(false);
            this.openShareDb();
        }
    }

    /**
     * Returns the path even if the file does not exist yet; only missing storage throws.
     */
    @Override
    public File getShareDbFile() {
            File backupRoot = this.getBackupRoot();
            return new File(backupRoot, this.getShareDbName());
    }

    public LocalSynchManager(SynchActivity activity,
            SynchListener listener,
            String backgrounds,
            String images,
            String video,
            boolean fullSync) {
        super(activity, listener, backgrounds, images, video, fullSync);

        SynchStatus status;
        // Whether a storage path exists decides the status: ready when one is found, failed with a
        // short toast otherwise.
        if (MainActivity.Companion.getExternalStoragePath(activity) != null) {
            int permissionCheck = ContextCompat.checkSelfPermission(activity, "android.permission.WRITE_EXTERNAL_STORAGE");
            // Permission is requested whenever it is not granted. When a rationale is due, after an
            // earlier denial, the reason is shown first. Below API 23 none is ever due.
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                boolean shouldShowRequestPermissionRationale = false;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    shouldShowRequestPermissionRationale = activity.shouldShowRequestPermissionRationale("android.permission.WRITE_EXTERNAL_STORAGE");
                }

                if (shouldShowRequestPermissionRationale) {
                    Toast.makeText(activity, R.string.storage_permission_rationale, Toast.LENGTH_LONG).show();
                }
                // The result comes back to the activity under request code 10. Construction does
                // not wait for it, so the paths are set before permission is granted.
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 10);
            }

            File externalStorage = Environment.getExternalStorageDirectory();
            // A package com.example.app, for example, gives Backup/com.example.app/ under the
            // external storage directory, with the media folder inside it.
            String backupPath = String.format("Backup/%s/", activity.getPackageName());
            backupRoot = new File(externalStorage, backupPath);
            String mediaDirName = this.getMediaDirName();
            backupDir = new File(this.backupRoot, mediaDirName);
            status = SynchStatus.ready;
        } else {
                Toast toast = Toast.makeText(activity,
                        R.string.ext_storage_not_found, Toast.LENGTH_SHORT
                );
                toast.show();
                status = SynchStatus.failed;

        }

        this.setStatus(status);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // This is the same unchecked cast as in the Drive manager: call sites see T as
        // RuntimeException while the original throwable is thrown as is.
        throw (T) thrown;
    }
}
