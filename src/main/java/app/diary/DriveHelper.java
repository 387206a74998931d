/*
 * Wraps the Google Drive client for the sync code. It creates folders and files under a parent
 * (the Drive root when none is given), deletes them, replaces their content, downloads them to a
 * local file and lists the ids matching a query. The blocking methods send the request on the
 * calling thread and return the new id, a FileList or a Void null. Delete and update also have
 * async forms that queue the call on one shared single-thread executor and return a Play services
 * Task.
 */
package app.diary;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import ru.valsavia.synchronization.SynchException;

public final class DriveHelper {
    /**
     * One worker thread, so queued deletes and updates run one at a time in the order they were
     * submitted.
     */
    private final Executor executor;
    private final Drive driveService;

    public DriveHelper(Drive mDriveService) {
        driveService = mDriveService;
        executor = Executors.newSingleThreadExecutor();
    }

    //CREAR CARPETA DENTRO DE PARENT TENIENDO EN CUENTA EL NOMBRE
    public final String createFolder(String parent, String folderName, String mimeType) throws IOException {
        List<String> rootFolder;
        // A null parent places the folder under the Drive root alias.
        if (parent == null) {
            rootFolder = Collections.singletonList("root");
        } else {
            rootFolder = Collections.singletonList(parent);
        }
        // The Drive folder MIME type is what makes the new entry a folder.
        File metadata = new File()
                .setParents(rootFolder)
                .setMimeType("application/vnd.google-apps.folder")
                .setName(folderName);
        metadata.setId(null);
        File googleFile = driveService.files().create(metadata).execute();
        // A null response is reported as an IOException rather than dereferenced.
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        return googleFile.getId();
    }

    /**
     * Creates only the metadata entry, with no content; the returned id is the one updateFile
     * takes to upload bytes.
     */
    public final String createFile(String parent, String nameFile, String mimeType) throws IOException {
        File metadata = new File()
                .setParents(Collections.singletonList(parent != null ? parent : "root"))
                .setMimeType(mimeType)
                .setName(nameFile);
        File googleFile = driveService.files().create(metadata).execute();
        if (googleFile == null) {
            throw new IOException("Null result when requesting file creation.");
        }
        return googleFile.getId();
    }

    public final Void deleteFile(String fileId) throws IOException {
        // A null id is skipped and no request is sent.
        if (fileId != null) {
            driveService.files().delete(fileId).execute();
        }
        return null;
    }

    public final Void downloadFile(String fileId, java.io.File file) throws IOException, SynchException {
        File googleFile = driveService.files().get(fileId).execute();
        // The local file is opened, and truncated, before the media stream. Closing runs in
        // reverse order, so the buffered writer is flushed before the file stream closes.
        try (FileOutputStream fout = new FileOutputStream(file);
             BufferedOutputStream bout = new BufferedOutputStream(fout);
             InputStream gis = driveService.files().get(fileId).executeMediaAsInputStream()) {
            byte[] buffTmp = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks; a read returning -1 at end of stream, or 0, ends the loop.
            while ((bytesRead = gis.read(buffTmp)) > 0) {
                bout.write(buffTmp, 0, bytesRead);
            }
            return null;
        } catch (Exception e) {
            // Any failure in the copy, I/O included, becomes a SynchException carrying the
            // localized message, or an empty string when there is none, with code 0.
            String localizedMessage = e.getLocalizedMessage();
            throw new SynchException(localizedMessage == null ? "" : localizedMessage, 0);
        }
    }

    public final Void updateFile(String fileId, String mimeType, java.io.File file) throws IOException {
        //CREAR EL MIME TIPE Y EL CONTENIDO DE ARCHIVO
        File metadata = new File().setMimeType(mimeType);
        // The same MIME type goes into both the metadata and the uploaded content, which replaces
        // the file's bytes under its existing id.
        FileContent content = new FileContent(mimeType, file);
        driveService.files().update(fileId, metadata, content).execute();
        return null;
    }

    public final FileList listFiles(String query) throws IOException {
        // Only the id field of each file is requested, so its other fields are left unset. Every
        // further page is appended, so callers see all matches.
        FileList res = driveService.files().list().setQ(query)
                .setSpaces("drive")
                .setFields("nextPageToken, files(id)")
                .execute();
        FileList page = res;
        // Example: three result pages cost two extra requests, each sent with the token of the
        // page before it.
        while (page.getNextPageToken() != null) {
            page = driveService.files().list().setQ(query).setSpaces("drive")
                    .setFields("nextPageToken, files(id)").setPageToken(page.getNextPageToken()).execute();
            res.getFiles().addAll(page.getFiles());
        }
        return res;
    }

    public final Task<Void> deleteFileAsync(String fileId) {
        // The returned Task fails with whatever deleteFile throws, and the request runs on the
        // shared executor rather than the caller's thread.
        return Tasks.call(executor, () -> {
            deleteFile(fileId);
            return null;
        });
    }

    public final Task<Void> updateFileAsync(String fileId, String mimeType, java.io.File file) {
        // Runs on the same executor as deletes, so an update never overlaps a queued delete.
        return Tasks.call(executor, () -> {
            updateFile(fileId, mimeType, file);
            return null;
        });
    }
}
