/*
 * Synchronizes the diary with Google Drive, keeping a share database and media files under a
 * folder chain of root, MyAppFolder, a package-name folder and a media folder. onBeforeSync either
 * reuses the last signed-in account or launches sign-in, whose result returns through
 * onSignInResult and DriveSignInListener. Both paths build a DriveHelper and run SetupFolderTask
 * on one background thread, then set the status to ready or failed. After setup, openShareDb
 * downloads the remote database into a temp file, commitBatch and closeDatabases upload it back,
 * and the media methods find files by name in the media folder.
 */
package ru.valsavia.synchronization;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.preference.PreferenceManager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import app.database.PageStore.Background;
import app.database.PageStore.EntryRecord;
import app.diary.DriveHelper;
import kotlin.UninitializedPropertyAccessException;
import ru.valsavia.mydiary.R;

public final class DriveSynchManager extends SynchronizationTask {
    private final String dbFileName;
    private final String folderName;

    /**
     * Set after sign-in by onBeforeSync or DriveSignInListener; every Drive call reads it through
     * getDriveHelper.
     */
    public DriveHelper driveHelper;
    /**
     * Local copy of the share database; it is non-null while the share database is open, from
     * openShareDb until closeDatabases.
     */
    private File tempDbFile;
    /**
     * Drive id of the remote share database, found or created by openShareDb; commitBatch and
     * closeDatabases upload to it.
     */
    private String dbFileId;
    private final String packageName;
    /**
     * Filled in by SetupFolderTask and null until it has run; every Drive query here embeds these
     * ids directly.
     */
    private String diaryFolderId;
    private String mediaFolderId;
    // One worker thread serves every folder setup of this manager.
    private final Executor setupExecutor = Executors.newSingleThreadExecutor();

    /**
     * Use before sign-in fails here with an UninitializedPropertyAccessException, not somewhere
     * inside a Drive call.
     */
    private DriveHelper getDriveHelper() {
        DriveHelper helper = this.driveHelper;
        if (helper == null) {
            throw new UninitializedPropertyAccessException("lateinit property driveHelper has not been initialized");
        }
        return helper;
    }

    public final String getPackageName() {
        return this.packageName;
    }

    public final String getFolderName() {
        return this.folderName;
    }

    // Escapes a value for use inside a quoted Drive query string.
    private static String escapeQuery(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again: a'b becomes a\'b and a\b becomes a\\b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The credential is limited to the drive.file scope and bound to the signed-in account. The
     * service root URL comes from the drive_root_url default preference and falls back to the
     * library default when that preference is unset.
     */
    final com.google.api.services.drive.Drive buildDrive(GoogleSignInAccount googleSignInAccount) {
        GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(this.getActivity(),
                java.util.Collections.singletonList("https://www.googleapis.com/auth/drive.file")
        );
        credential.setSelectedAccount(googleSignInAccount.getAccount());
        com.google.api.services.drive.Drive googleDriveService = new com.google.api.services.drive.Drive.Builder(
                AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential).setApplicationName("MyDiary")
                .setRootUrl(PreferenceManager.getDefaultSharedPreferences(this.getActivity()).getString("drive_root_url",
                        com.google.api.services.drive.Drive.DEFAULT_ROOT_URL)).build();
        Log.i("GDSynchManager", googleDriveService.toString());
        return googleDriveService;
    }

    /**
     * Folder lookups run off the main thread; status becomes ready once the task finishes, or
     * failed when a folder could not be found or made.
     */
    final void setupFolders() {
        // Tasks.call runs SetupFolderTask on setupExecutor. The success and failure listeners are
        // registered without an executor, so they run on the main thread and updateStatus is
        // called there.
        Tasks.call(setupExecutor, new DriveSynchManager.SetupFolderTask())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public final void onSuccess(Void voidArg) {
                        DriveSynchManager.this.updateStatus(SynchStatus.ready);
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public final void onFailure(Exception e) {
                        DriveSynchManager.this.updateStatus(SynchStatus.failed);
                    }
                });
    }

    /**
     * Searches the media folder for a non-folder with exactly this name; a null name or no match
     * returns false, and any Drive failure reaches the caller unchanged.
     */
    private final boolean hasFile(String fileName) {
        try {
        if (fileName != null) {
            FileList list =
                    this.getDriveHelper()
                            .listFiles(
                            "'" + this.mediaFolderId + "' in parents and name = '" + escapeQuery(fileName) + "' and mimeType != 'application/vnd.google-apps.folder'"
                                    );
            if (list.getFiles().size() > 0) {
                return true;
            }
        }

        return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public boolean isItemFileShared(Background item) {
        return this.hasFile(item.getName());
    }

    /**
     * The entry's data value is the name looked up in the media folder.
     */
    @Override
    public boolean isEntryFileShared(EntryRecord item) {
        return this.hasFile(item.getData());
    }

    /**
     * A second open is refused with code 0 while tempDbFile is set. Otherwise a temp file is
     * created and the share database is looked up by name in the diary folder. If it is found, its
     * content is downloaded into the temp file and its id is kept. If not, an empty remote file is
     * created and the temp file stays empty.
     */
    @Override
    public void openShareDb() {
        try {
            if (this.tempDbFile != null) {
                String message = this.getActivity().getString(R.string.share_db_is_open_already);
                throw new SynchException(message, 0);
            } else {
                try {
                    this.tempDbFile = File.createTempFile(this.dbFileName, "db");
                } catch (Exception e) {
                    String errorMessage = e.getLocalizedMessage();
                    // SynchException rejects a null message, so a failure without one is reported
                    // with empty text.
                    if (errorMessage == null) {
                        errorMessage = "";
                    }

                    throw new SynchException(errorMessage, 0);
                }

                try {
                    FileList list = this.getDriveHelper().listFiles(
                            "'" + this.diaryFolderId + "' in parents and name='" + escapeQuery(this.getShareDbName()) + "' and mimeType != 'application/vnd.google-apps.folder'"
                    );
                    String fileId;
                    if (list.getFiles().size() > 0) {
                        this.getDriveHelper().downloadFile(list.getFiles().get(0).getId(), this.tempDbFile);
                        fileId = list.getFiles().get(0).getId();
                    } else {
                        fileId = this.getDriveHelper().createFile(this.diaryFolderId, this.getShareDbName(), "text/plain");
                    }

                    this.dbFileId = fileId;
                    // Runs only after tempDbFile and dbFileId are both set.
                    super.openShareDb();
                } catch (Throwable thrown) {
                    // The unfinished copy is dropped, so a later open is not refused as open.
                    this.tempDbFile.delete();
                    this.tempDbFile = null;
                    throw thrown;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uploads source under the name target in the media folder. An existing non-folder with that
     * name is overwritten in place with updateFile; otherwise a new file is created and its
     * content is sent with updateFileAsync. When several files share the name, only the first
     * match is touched.
     */
    @Override
    public void storeMediaFile(File source, String target) {
        try {
        FileList list =
                this.
                        getDriveHelper()
                        .listFiles("'" + this.mediaFolderId + "' in parents and name = '" + escapeQuery(target) + "' and mimeType != 'application/vnd.google-apps.folder'"
                                );
        if (list.getFiles().size() > 0) {
            this.getDriveHelper().updateFile(list.getFiles().get(0).getId(), "application/octet-stream", source);
        } else {
            String fileId = this.getDriveHelper().createFile(this.mediaFolderId, target, "application/octet-stream");
            this.getDriveHelper().updateFileAsync(fileId, "application/octet-stream", source);
        }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * With no remembered account, the sign-in screen is launched and setup continues later in
     * onSignInResult. With one, the helper is built and folder setup starts at once, the same
     * steps DriveSignInListener takes.
     */
    @Override
    public void onBeforeSync() {
        GoogleSignInAccount
                googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this.getActivity());
        if (googleSignInAccount == null) {
            // Sign-in asks for the Drive file and app-folder scopes plus the email address.
            GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .requestEmail()
                            .build();
            GoogleSignInClient client = GoogleSignIn.getClient(this.getActivity(),
                            signInOptions
                    );
            // The request code must match the check in onSignInResult.
            ActivityCompat.startActivityForResult(this.getActivity(), client.getSignInIntent(), SynchActivity.RC_SIGN_IN, null);
        } else {
            com.google.api.services.drive.Drive googleDriveService = this.buildDrive(googleSignInAccount);
            this.driveHelper = new DriveHelper(googleDriveService);
            this.setupFolders();
        }

    }

    /**
     * Only RESULT_OK results act; cancelled or failed sign-ins are ignored.
     */
    public final void onSignInResult(int requestCode, int resultCode, Intent result) {
        if (requestCode == SynchActivity.RC_SIGN_IN) {
            if (resultCode == Activity.RESULT_OK) {
                Task<GoogleSignInAccount>
                        task =
                                GoogleSignIn.getSignedInAccountFromIntent(result);
                // The account is retrieved asynchronously; DriveSignInListener then builds the
                // helper and runs folder setup.
                task.addOnSuccessListener(new DriveSignInListener(this));
            }
        } else if (requestCode == 9003) {
            // For request code 9003, the existing driveHelper is reused and only folder setup is
            // repeated.
            if (resultCode == Activity.RESULT_OK) {
                Log.i("GDSynchManager", "REQUEST_AUTHORIZATION OK");
                this.setupFolders();
            }
        }

    }

    public final String getDiaryFolderId() {
        return this.diaryFolderId;
    }

    /**
     * Called by SetupFolderTask; the media folder lookup reads this id back, so it must be set
     * first.
     */
    public final void setDiaryFolderId(String diaryFolderId) {
        this.diaryFolderId = diaryFolderId;
    }

    public final void setMediaFolderId(String mediaFolderId) {
        this.mediaFolderId = mediaFolderId;
    }

    /**
     * Deletes, through the helper, the diary folder found or created during setup.
     */
    @Override
    public void syncAllItems() {
        try {
        this.getDriveHelper().deleteFile(this.diaryFolderId);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * super.closeDatabases runs first, then the temp copy is uploaded over dbFileId, deleted and
     * cleared, which marks the share database closed. Calling this while the database is not open
     * throws a SynchException whose code is the message's string resource id.
     */
    @Override
    public void closeDatabases() {
        try {
            super.closeDatabases();
            if (this.tempDbFile != null) {
                DriveHelper helper = this.getDriveHelper();
                // openShareDb sets dbFileId before it can return with tempDbFile set.
                helper.updateFile(
                        Objects.requireNonNull(this.dbFileId),
                        "text/plain",
                        this.tempDbFile
                );
                this.tempDbFile.delete();

                this.tempDbFile = null;
            } else {
                String message = this.getActivity().getString(R.string.share_db_is_not_open);
                throw new SynchException(message, R.string.share_db_is_not_open);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Removes the first non-folder with this name from the media folder through deleteFileAsync;
     * unlike the local manager, a missing file is an error with the media_file_not_found code.
     */
    @Override
    public void deleteMediaFile(String fileName) {
        try {
            FileList
                    list = this.
                            getDriveHelper()
                            .
                                    listFiles(
                                            "'" + this.mediaFolderId + "' in parents and name = '" + escapeQuery(fileName) + "' and mimeType != 'application/vnd.google-apps.folder'"
                                    );
            if (list.getFiles().size() > 0) {
                this.getDriveHelper().deleteFileAsync(list.getFiles().get(0).getId());
            } else {
                String message = this.getActivity().getString(R.string.media_file_not_found);
                throw new SynchException(message, R.string.media_file_not_found);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Downloads the first media-folder file named source into target.
     */
    @Override
    public void copyToMediaFile(String source, File target) {
        try {
            FileList
                    list = this.
                            getDriveHelper()
                            .
                                    listFiles(
                                            "'" + this.mediaFolderId + "' in parents and name = '" + escapeQuery(source) + "' and mimeType != 'application/vnd.google-apps.folder'"
                                    );
            // When no remote file matches, target is left untouched and the caller is told.
            if (list.getFiles().size() > 0) {
                this.getDriveHelper().downloadFile(list.getFiles().get(0).getId(), target);
            } else {
                throw new SynchException(this.getActivity().getString(R.string.media_file_not_found), R.string.media_file_not_found);
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uploads the temp database over the remote one only when data changed and the share database
     * is open. The flag is then cleared even if nothing was uploaded; a failed upload skips the
     * reset, so the change stays pending.
     */
    @Override
    public void commitBatch() {
        try {
        if (this.isDataChanged()) {
            if (this.dbFileId != null && this.tempDbFile != null) {
                this.getDriveHelper().updateFile(this.dbFileId, "text/plain", this.tempDbFile);
            }
        }

        this.setDataChanged(false);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Callers get a SynchException rather than null while the share database is closed.
     */
    @Override
    public File getShareDbFile() throws SynchException {
        File dbFile = this.tempDbFile;
        if (dbFile == null) {
            String message = this.getActivity().getString(R.string.share_db_is_not_open);
            throw new SynchException(message, R.string.share_db_is_not_open);
        }

        return dbFile;
    }

    /**
     * Names are fixed here: MyAppFolder and com.example.mydiary form the folder chain, and
     * shared.db is only the prefix of the local temp file.
     */
    public DriveSynchManager(SynchActivity activity,
            SynchListener listener,
            String backgrounds,
            String images,
            String video,
            boolean fullSync) {
        super(activity, listener, backgrounds, images, video, fullSync);
        this.dbFileName = "shared.db";
        this.folderName = "MyAppFolder";
        this.packageName = "com.example.mydiary";
    }

        /**
         * Resolves the three folders in order, each lookup using the id found one level up:
         * MyAppFolder under root, then the package-name folder inside it, then the media folder
         * inside that. Any missing folder is created. The diary id has to be stored before the
         * media lookup reads it back.
         */
        private final class SetupFolderTask implements Callable<Void> {
            @Override
            public Void call() throws Exception {
                try {
                    String folder = findOrCreateFile(null, getFolderName(), true);
                    setDiaryFolderId(findOrCreateFile(folder, getPackageName(), true));
                    setMediaFolderId(findOrCreateFile(getDiaryFolderId(), getMediaDirName(), true));
                } catch (Exception e) {
                    Log.i("GDSynchManager", e.toString());
                    // Rethrown, so the setup task fails and the status is not set to ready.
                    throw e;
                }

                return null;
            }

            private SetupFolderTask() {
            }


        }

    /**
     * Queries for an untrashed folder with the given parent and exact name and returns the first
     * match's id; a null parent becomes root. For example, (null, "MyAppFolder") queries "trashed
     * != true and mimeType = 'application/vnd.google-apps.folder' and 'root' in parents and name =
     * 'MyAppFolder'". With no match, a folder is created when isFolder is true, otherwise the
     * result is null.
     */
    private final String findOrCreateFile(String parentId, String fileNameParam, boolean isFolder) throws java.io.IOException {
            StringBuilder queryBuilder = new StringBuilder("trashed != true and mimeType = 'application/vnd.google-apps.folder' and '");
            queryBuilder.append(parentId != null ? parentId : "root");
            queryBuilder.append("' in parents and name = '");
            queryBuilder.append(escapeQuery(fileNameParam));
            queryBuilder.append('\'');
            FileList list =
                    this.getDriveHelper().listFiles(queryBuilder.toString());
            String fileId = null;
            if (list.getFiles().size() > 0) {
                fileId = list.getFiles().get(0).getId();
            } else if (isFolder) {
                fileId = this.getDriveHelper().createFolder(parentId, fileNameParam,
                                null );
            }

            return fileId;
        }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call site, so nothing has to be declared. The
        // cast is unchecked and does nothing at run time, so the original throwable escapes
        // unchanged. The return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}
