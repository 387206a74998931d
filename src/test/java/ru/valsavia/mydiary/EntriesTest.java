/*
 * Drives entries through the UI: text added, edited and deleted, dictation, camera and gallery
 * images and videos, image rotation, video playback and page backgrounds. Each test launches
 * MainActivity, opens editors or pickers from menus, builds them with child and returns their
 * results with returnResult. Each test then checks the list adapter, the stored content read back
 * through diaryData, and files on disk. Rows here use type 1 for text, 2 for images and 3 for
 * video. TwoVolumes adds a second storage volume so a test can store media on the chosen card.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.speech.RecognizerIntent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.database.PageStore;
import ru.valsavia.mydiary.forms.BackgroundActivity;
import ru.valsavia.mydiary.forms.EditImageActivity;
import ru.valsavia.mydiary.forms.EditTextActivity;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.mydiary.forms.PlayVideoActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntriesTest extends DiaryTestBase {

    /** A device with a second storage volume, an SD card, beside the first one. */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class TwoVolumes extends ShadowContextImpl {
        /**
         * Path of the app's files folder under a volume root; the second volume reported below is
         * built from it.
         */
        static final String APP_FILES = "/Android/data/ru.valsavia.mydiary/files";

        static File card() {
            // A sibling folder of the external storage directory, named sdcard.
            return new File(Environment.getExternalStorageDirectory().getParentFile(), "sdcard");
        }

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the usual external files folder and the second is the card's. A
            // test chooses the card through ExternalStorageSelected.
            return new File[]{getExternalFilesDir(type), new File(card() + APP_FILES)};
        }
    }

    static PageStore.EntryRecord addText(MainActivity main, String text) {
        menu(main, R.id.action_add_text);
        EditTextActivity editor = child(main, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.editText)).setText(text);
        menu(editor, R.id.action_ok);
        returnResult(main, editor);
        // A new text is appended, so the last row is the one just added.
        return list(main).getItem(list(main).getCount() - 1);
    }

    static void tap(MainActivity main, int row) {
        ListView list = main.findViewById(android.R.id.list);
        // performItemClick needs a row view; a fresh one from the adapter is enough to fire the
        // list's click handler.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    }

    static File jpeg(File file, int width, int height) throws Exception {
        // A solid red JPEG of the given size, so rotation can be checked by swapped width and
        // height after decoding.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    @Test
    public void addTextIsSavedStyledAndShown() {
        // Set before launch so they are read on first use. DefTextRow prefills the editor, and
        // TextSize and TextColor style the row.
        PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("DefTextRow", "Dear diary").putString("TextSize", "20")
                .putInt("TextColor", Color.BLUE).commit();
        MainActivity main = OpenDiaryTest.launch().get();
        menu(main, R.id.action_add_text);
        EditTextActivity editor = child(main, EditTextActivity.class);
        assertEquals("Dear diary", ((EditText) editor.findViewById(R.id.editText)).getText().toString());
        menu(editor, R.id.action_ok);
        returnResult(main, editor);

        PageStore.EntryRecord entry = list(main).getItem(0);
        assertEquals(1, entry.getType());
        assertEquals("Dear diary", entry.getData());
        assertEquals("Dear diary", MainActivity.diaryData.loadContent(entry.getId()).getData());
        ListView list = main.findViewById(android.R.id.list);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textContent);
        assertEquals("Dear diary", row.getText().toString());
        // TextSize is in sp, so the expected pixel size is 20 times scaledDensity.
        assertEquals(20f * main.getResources().getDisplayMetrics().scaledDensity, row.getTextSize(), 0.01);
        assertEquals(Color.BLUE, row.getCurrentTextColor());
    }

    @Test
    public void editTextKeepsItsRow() {
        MainActivity main = OpenDiaryTest.launch().get();
        addText(main, "first");
        // The second entry is saved empty and then edited from its row. The count staying at 2
        // shows the edit updated the same record.
        PageStore.EntryRecord second = addText(main, "");
        tap(main, 1);
        EditTextActivity editor = child(main, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.editText)).setText("second, edited");
        menu(editor, R.id.action_ok);
        returnResult(main, editor);

        assertEquals(2, list(main).getCount());
        assertEquals("second, edited", list(main).getItem(1).getData());
        assertEquals("second, edited", MainActivity.diaryData.loadContent(second.getId()).getData());
    }

    @Test
    public void deleteFromEditorMarksRowRemoved() {
        MainActivity main = OpenDiaryTest.launch().get();
        PageStore.EntryRecord entry = addText(main, "to go");
        tap(main, 0);
        EditTextActivity editor = child(main, EditTextActivity.class);
        menu(editor, R.id.action_delete);
        returnResult(main, editor);

        assertEquals(0, list(main).getCount());
        // The deleted record is still stored, but marked removed.
        assertTrue(MainActivity.diaryData.loadContent(entry.getId()).isRemoved());

        // a new text deleted in its editor was never saved or listed
        menu(main, R.id.action_add_text);
        editor = child(main, EditTextActivity.class);
        menu(editor, R.id.action_delete);
        returnResult(main, editor);
        assertEquals(0, list(main).getCount());
    }

    @Test
    public void longPressDeleteAsksAndRemovesMediaFile() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        File photo = jpeg(new File(main.getStorageDir("images"), "p.jpg"), 40, 20);
        // The image row is saved directly, not through the camera. A page is looked up for today
        // only when the list is empty.
        PageStore.EntryRecord entry = new PageStore.EntryRecord();
        entry.setType(2);
        entry.setData(photo.getPath());
        entry.setPage(list(main).isEmpty() ? MainActivity.diaryData.findPageByDate(
                new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date())) : null);
        MainActivity.diaryData.saveContent(entry);
        list(main).add(entry);

        ListView list = main.findViewById(android.R.id.list);
        // Calls the long-press listener directly with a fresh view for row 0.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Confirming deletes the image file as well as removing the row.
        assertFalse(photo.exists());
        assertEquals(0, list(main).getCount());
        assertTrue(MainActivity.diaryData.loadContent(entry.getId()).isRemoved());
    }

    @Test
    public void dictationAppendsFirstResult() {
        MainActivity main = OpenDiaryTest.launch().get();
        menu(main, R.id.action_add_text);
        EditTextActivity editor = child(main, EditTextActivity.class);
        ((EditText) editor.findViewById(R.id.editText)).setText("old");
        editor.findViewById(R.id.btnRecSpeech).performClick();
        Intent asked = shadowOf(editor).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        ArrayList<String> results = new ArrayList<>();
        results.add("spoken words");
        results.add("other guess");
        shadowOf(editor).receiveResult(asked, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, results));
        // Only the first recognised result is used, appended after the existing text with space,
        // newline and space between them.
        assertEquals("old \n spoken words", ((EditText) editor.findViewById(R.id.editText)).getText().toString());
    }

    /** Taps a video row with the external player on: it gets the file's content URI, readable through the grant. */
    static void playsExternally(MainActivity main, int row, int length) throws Exception {
        // External playback must send ACTION_VIEW with a content URI from the app's provider and a
        // read grant. Reading that URI through the resolver must give the file's full length.
        MainActivity.mPreferences.edit().putBoolean("UseExtVideoPlayer", true).commit();
        tap(main, row);
        Intent external = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, external.getAction());
        assertEquals("video/*", external.getType());
        assertEquals("ru.example.mydiary.provider", external.getData().getAuthority());
        assertTrue((external.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (java.io.InputStream in = main.getContentResolver().openInputStream(external.getData())) {
            assertEquals(length, in.readAllBytes().length);
        }
    }

    @Test
    @Config(shadows = TwoVolumes.class)
    public void cameraPhotoAndVideoBecomeEntriesOnTheSdCard() throws Exception {
        File card = TwoVolumes.card();
        // ExternalStorageSelected names the card, so new media must be stored under the card's
        // files folder.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ExternalStorageSelected", card.getPath()).commit();
        MainActivity main = OpenDiaryTest.launch().get();
        menu(main, R.id.action_camera_capture);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("ru.example.mydiary.provider", output.getAuthority());
        // The camera writes through the URI it was given. RESULT_OK with no data is enough for the
        // diary to add the file it named.
        try (OutputStream out = main.getContentResolver().openOutputStream(output)) {
            out.write(new byte[]{1, 2, 3});
        }
        shadowOf(main).receiveResult(camera, Activity.RESULT_OK, null);

        menu(main, R.id.action_camera_capture2);
        Intent video = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, video.getAction());
        try (OutputStream out = main.getContentResolver().openOutputStream(video.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, null);

        PageStore.EntryRecord photo = list(main).getItem(0);
        assertEquals(2, photo.getType());
        // The 3-byte photo lands in the card's images folder and the clip in its video folder.
        assertEquals(new File(card + TwoVolumes.APP_FILES, "images"), new File(photo.getData()).getParentFile());
        assertEquals(3, new File(photo.getData()).length());
        PageStore.EntryRecord clip = list(main).getItem(1);
        assertEquals(3, clip.getType());
        assertEquals(new File(card + TwoVolumes.APP_FILES, "video"), new File(clip.getData()).getParentFile());

        // Row 1 is the 4-byte clip.
        playsExternally(main, 1, 4);
    }

    @Test
    public void cameraCanceledAddsNothing() {
        MainActivity main = OpenDiaryTest.launch().get();
        menu(main, R.id.action_camera_capture);
        Intent camera = shadowOf(main).getNextStartedActivityForResult().intent;
        // A cancelled capture adds no row.
        shadowOf(main).receiveResult(camera, Activity.RESULT_CANCELED, null);
        assertEquals(0, list(main).getCount());
    }

    @Test
    public void galleryImageAndVideoAreCopied() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        File picked = jpeg(new File(main.getCacheDir(), "picked.jpg"), 30, 30);
        menu(main, R.id.action_galery_capture);
        // pick answers each chooser with the same file URI. The file is copied into the diary's
        // own images or video folder, so lengths match while the folder differs.
        pick(main, picked);
        menu(main, R.id.action_galery_capture2);
        pick(main, picked);

        PageStore.EntryRecord image = list(main).getItem(0);
        assertEquals(2, image.getType());
        assertEquals(main.getStorageDir("images"), new File(image.getData()).getParentFile());
        assertEquals(picked.length(), new File(image.getData()).length());
        PageStore.EntryRecord video = list(main).getItem(1);
        assertEquals(3, video.getType());
        assertEquals(main.getStorageDir("video"), new File(video.getData()).getParentFile());
        // Both rows are on one page.
        assertEquals(2, MainActivity.diaryData.countContents(image.getPage()));
    }

    @Test
    public void rotatedImageIsRewrittenAndDeleteAsks() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        File picked = jpeg(new File(main.getCacheDir(), "wide.jpg"), 60, 20);
        menu(main, R.id.action_galery_capture);
        pick(main, picked);
        PageStore.EntryRecord image = list(main).getItem(0);
        // The MD5 is kept so the check below can show that the rotated rewrite changes it.
        String md5 = MainActivity.diaryData.loadContent(image.getId()).getMd5();

        tap(main, 0);
        EditImageActivity editor = child(main, EditImageActivity.class);
        // A 60x20 image turned left is saved as 20x60, in place at the same path.
        menu(editor, R.id.action_rotate_left);
        menu(editor, R.id.action_ok);
        returnResult(main, editor);
        Bitmap rewritten = BitmapFactory.decodeFile(image.getData());
        assertEquals(20, rewritten.getWidth());
        assertEquals(60, rewritten.getHeight());
        assertFalse(md5.equals(MainActivity.diaryData.loadContent(image.getId()).getMd5()));

        tap(main, 0);
        editor = child(main, EditImageActivity.class);
        // Delete in the image editor returns to the main screen, which asks for confirmation
        // before it removes the row and the file.
        menu(editor, R.id.action_delete);
        returnResult(main, editor);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, list(main).getCount());
        assertFalse(new File(image.getData()).exists());
    }

    @Test
    public void videoPlaysInternallyOrExternally() throws Exception {
        ActivityController<MainActivity> controller = OpenDiaryTest.launch();
        menu(controller.get(), R.id.action_camera_capture2);
        Intent video = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        // the diary is recreated while the camera app is in front
        MainActivity main = controller.recreate().get();
        shadowOf(main).receiveResult(video, Activity.RESULT_OK, new Intent());
        String path = list(main).getItem(0).getData();
        // Four bytes are written after the result, so both players get a file of known length.
        java.nio.file.Files.write(new File(path).toPath(), new byte[]{1, 2, 3, 4});

        tap(main, 0);
        // UseExtVideoPlayer is not yet set, so the tap opens PlayVideoActivity with the path as
        // file_name.
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayVideoActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(path, play.getStringExtra("file_name"));

        playsExternally(main, 0, 4);
    }

    @Test
    public void pageBackgroundIsPickedAppliedAndSaved() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        menu(main, R.id.action_set_background);
        BackgroundActivity picker = child(main, BackgroundActivity.class);
        menu(picker, R.id.action_add_background);
        pick(picker, jpeg(new File(main.getCacheDir(), "bg.jpg"), 30, 30));
        android.widget.GridView grid = picker.findViewById(R.id.gridView);
        // The added background follows four existing ones at position 4, and its file is stored.
        assertEquals(5, grid.getAdapter().getCount());
        PageStore.Background added = (PageStore.Background) grid.getAdapter().getItem(4);
        assertTrue(new File(added.getName()).exists());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        returnResult(main, picker);

        PageStore.Page page = MainActivity.diaryData.findPageByDate(
                new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date()));
        assertEquals(added.getId(), page.getBackground().getId());
        assertNotNull(main.findViewById(R.id.layoutPage).getBackground());

        // Choosing position 4 again, then position 0, must end on a predefined background. The
        // page is reloaded by date to read the saved choice.
        menu(main, R.id.action_set_background);
        picker = child(main, BackgroundActivity.class);
        grid = picker.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        returnResult(main, picker);
        menu(main, R.id.action_set_background);
        picker = child(main, BackgroundActivity.class);
        grid = picker.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        returnResult(main, picker);
        page = MainActivity.diaryData.findPageByDate(page.getDate());
        assertTrue(page.getBackground().isPredefined());
    }
}
