/*
 * Exercises the data layer through the UI. It imports an older diary's database by file URI or
 * content URI, moving or copying its images. It upgrades a version 1 schema and checks what a
 * failed schema script leaves behind. It also covers the storage prompt shown at launch. Imports
 * go through openImport and runImport: a chooser result hands over the database, then the status
 * text is polled until it shows a count or an error. The schema tests build the database file by
 * hand from the app's raw scripts before anything opens it.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import app.diary.DiaryDatabase;
import app.diary.FileUtils;
import ru.valsavia.mydiary.forms.EditTextActivity;
import ru.valsavia.mydiary.forms.ImportActivity;
import ru.valsavia.mydiary.forms.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class DiaryDataTest extends DiaryTestBase {

    /** The import command saved as a text entry opens ImportActivity instead of being saved. */
    private static ImportActivity openImport(MainActivity main) {
        menu(main, R.id.action_add_text);
        EditTextActivity editor = child(main, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.editText)).setText("import com.moniusoft.diary");
        menu(editor, R.id.action_ok);
        returnResult(main, editor);
        // No entry is listed, which shows the command text was not stored as an entry.
        assertEquals(0, list(main).getCount());
        return child(main, ImportActivity.class);
    }

    /** An older diary's database with the given rows. */
    private static void oldDiary(File file, String pages, String content) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE pages (_id INTEGER PRIMARY KEY, date TEXT, modification_time INTEGER)");
        db.execSQL("CREATE TABLE content (_id INTEGER PRIMARY KEY, page_id INTEGER, type INTEGER, data TEXT, modification_time INTEGER)");
        // The arguments are spliced into VALUES as raw SQL. Content rows give page_id, type, data
        // and modification_time, and SQLite assigns _id.
        db.execSQL("INSERT INTO pages VALUES " + pages);
        db.execSQL("INSERT INTO content (page_id, type, data, modification_time) VALUES " + content);
        db.close();
    }

    private static String runImport(ImportActivity importer, Uri picked, boolean move) throws Exception {
        if (move) importer.findViewById(R.id.radioMove).performClick();
        importer.findViewById(R.id.btnImport).performClick();
        // The import button starts a chooser for result; answering it with the URI starts the
        // import.
        Intent chooser = shadowOf(importer).getNextStartedActivityForResult().intent;
        shadowOf(importer).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // Polls up to 200 times, 20 ms apart. It stops when the status contains a colon, or when
        // its last digit run follows a non-digit with only non-digits after it, as a count message
        // has. The final pause and drain let the last update land.
        for (int i = 0; i < 200 && !((TextView) importer.findViewById(R.id.textView)).getText().toString().contains(":")
                && !((TextView) importer.findViewById(R.id.textView)).getText().toString().matches(".*\\D\\d+\\D*$"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        return ((TextView) importer.findViewById(R.id.textView)).getText().toString();
    }

    @Test
    public void olderDiaryIsImportedWithItsImages() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        File old = new File(main.getCacheDir(), "old/databases/diary.db");
        // The image sits under the same old folder as databases/diary.db, in files/images, where
        // the import has to find it.
        File images = new File(main.getCacheDir(), "old/files/images");
        images.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(images, "a.jpg"))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        // Page 1 has a text row (type 1) and an image row (type 2) with an absolute path under
        // another package's files/images. Page 2 has one more text row, so three rows in all.
        oldDiary(old, "(1, '20200105', 10), (2, '20200106', 10)", "(1, 1, 'old text', 10),"
                + " (1, 2, '/data/data/com.moniusoft.diary/files/images/a.jpg', 10), (2, 1, 'second day', 11)");

        // true clicks the move option, so the image must leave the old folder.
        String result = runImport(openImport(main), Uri.fromFile(old), true);
        assertTrue(result, result.contains(" 3 "));
        List<String> texts = LocalSyncTest.rows(MainActivity.getDatabase(main),
                "SELECT c.data FROM content c JOIN pages p ON p._id = c.page_id WHERE p.date = '20200105' ORDER BY c.type");
        assertEquals("old text", texts.get(0));
        File moved = new File(main.getStorageDir("images"), "a.jpg");
        // The image row now holds the path in this diary's own images storage, not the old
        // absolute path, and the copy keeps all 4 bytes.
        assertEquals(moved.getPath(), texts.get(1));
        assertEquals(4, moved.length());
        assertFalse(new File(images, "a.jpg").exists());
        assertTrue(MainActivity.diaryData.findPageByDate("20200106") != null);
    }

    @Test
    public void contentPickIsImportedAndMissingFileEndsInItsErrorMessage() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        ImportActivity importer = openImport(main);
        // a picker that answers with no file starts nothing
        importer.findViewById(R.id.btnImport).performClick();
        shadowOf(importer).receiveResult(shadowOf(importer).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent());
        File picked = new File(main.getCacheDir(), "picked/diary.db");
        oldDiary(picked, "(1, '20200107', 10)", "(1, 1, 'picked text', 10)");
        // The database is offered as a content URI from the app's FileProvider, not as a file
        // path.
        String result = runImport(importer, FileProvider.getUriForFile(main, "ru.example.mydiary.provider", picked), false);
        assertTrue(result, result.contains(" 1 "));
        assertEquals(1, MainActivity.diaryData.countContents(MainActivity.diaryData.findPageByDate("20200107")));

        // A file URI to a database that does not exist must end the import with a colon followed
        // by a reason.
        result = runImport(openImport(main), Uri.fromFile(new File("/nonexistent/databases/diary.db")), false);
        assertTrue(result, result.matches("(?s).*: .+"));
        assertFalse(result.startsWith("..."));
    }

    @Test
    public void failedSchemaScriptsLeaveTheVersionForTheNextOpen() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        File path = context.getDatabasePath("diary");
        // a version 1 diary whose content table is gone: the first upgrade script fails
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(path, null);
        v1.execSQL(FileUtils.readRawResource(context, R.raw._create_table_pages));
        // Stamping version 1 makes the open take the upgrade path instead of the create path.
        v1.setVersion(1);
        v1.close();
        assertThrows(RuntimeException.class, OpenDiaryTest::launch);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, 0);
        // The version is still 1, so the failed upgrade was not recorded and the next open runs it
        // again.
        assertEquals(1, db.getVersion());
        // a file holding a pages table but no version: creating the schema fails on it
        db.setVersion(0);
        db.close();
        assertThrows(RuntimeException.class, () -> new DiaryDatabase(context).getWritableDatabase());
        db = SQLiteDatabase.openDatabase(path.getPath(), null, 0);
        assertEquals(0, db.getVersion());
        assertEquals(0, LocalSyncTest.rows(db, "SELECT name FROM sqlite_master WHERE name = 'metadata'").size());
        db.close();
    }

    @Test
    public void versionOneDatabaseIsUpgraded() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("diary"), null);
        // Builds a version 1 file from the app's own create and insert scripts, with predefined
        // backgrounds present.
        for (int raw : new int[]{R.raw._create_table_pages, R.raw._create_table_backgrounds, R.raw._create_table_content,
                R.raw._insert_predefined_background_1, R.raw._insert_predefined_background_2, R.raw._insert_predefined_background_3}) {
            v1.execSQL(FileUtils.readRawResource(context, raw));
        }
        String today = new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        // The page's background_id must still resolve to a predefined background after the
        // upgrade.
        v1.execSQL("INSERT INTO pages (_id, date, background_id) VALUES (1, '" + today + "', 2)");
        v1.execSQL("INSERT INTO content (page_id, type, data, time, modification_time) VALUES (1, 1, 'from version 1', 5, 5)");
        v1.setVersion(1);
        v1.close();

        MainActivity main = OpenDiaryTest.launch().get();
        SQLiteDatabase db = MainActivity.getDatabase(main);
        // The upgrade to version 2 adds a UUID to metadata and an empty synchlog, makes the sync
        // menu item visible, and gives the existing content row an MD5.
        assertEquals(2, db.getVersion());
        assertEquals(1, LocalSyncTest.rows(db, "SELECT value FROM metadata WHERE name = 'UUID'").size());
        assertEquals(0, LocalSyncTest.rows(db, "SELECT _id FROM synchlog").size());
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_synch).isVisible());
        assertEquals("from version 1", list(main).getItem(0).getData());
        assertTrue(MainActivity.diaryData.loadPageContents(list(main).getItem(0).getPage()).get(0).getMd5() != null);
        assertTrue(MainActivity.diaryData.findPageByDate(today).getBackground().isPredefined());
    }

    @Test
    public void storagePromptsSetTheSettingOrCloseTheApp() {
        // With external storage removed, the prompt explains internal storage, and accepting it
        // stores UseExternalStorage as false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity main = OpenDiaryTest.launch().get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.msg_of_internal_storage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Each getBoolean default is the opposite of the expected value, so a key that was never
        // written fails the check.
        assertFalse(MainActivity.mPreferences.getBoolean("UseExternalStorage", true));

        // Once storage is mounted again the opposite prompt appears, and accepting it sets the
        // flag to true.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity again = OpenDiaryTest.launch().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(again.getString(R.string.msg_of_external_storage),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(MainActivity.mPreferences.getBoolean("UseExternalStorage", false));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        MainActivity third = OpenDiaryTest.launch().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(third.isFinishing());
    }
}
