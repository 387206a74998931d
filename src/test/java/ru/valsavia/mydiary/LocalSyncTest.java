/*
 * Drives the sync screen end to end under Robolectric. Helpers store a mode in the
 * SynchModeSelected preference, open SynchActivity from the main menu, take the worker from the
 * fragment tagged SAVE_FRAGMENT, and poll until it stops running, so every sync step finishes
 * before its results are read. folderSyncBothWaysAndClear fills a diary and syncs it in mode "3"
 * to a backup folder on external storage. It then wipes local data to act as a second device,
 * syncs back, pushes an edit, clears the backup, and checks that the main list refreshes from the
 * activity result. The other test covers an unknown mode and the mode-choice dialog.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.database.PageStore;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.synchronization.SynchActivity;
import ru.valsavia.synchronization.SynchProgressFragment;
import ru.valsavia.synchronization.SynchronizationTask;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LocalSyncTest extends DiaryTestBase {

    static SynchActivity openSync(MainActivity main, String mode) {
        // The mode is written before the menu action because it is read from preferences when the
        // sync screen is launched. commit rather than apply makes the write synchronous, so the
        // next call already sees it.
        MainActivity.mPreferences.edit().putString("SynchModeSelected", mode).commit();
        menu(main, R.id.action_synch);
        return child(main, SynchActivity.class);
    }

    static SynchronizationTask worker(SynchActivity sync) {
        // If the fragment has not been added yet, findFragmentByTag gives null and the getWorker
        // call throws NullPointerException.
        return ((SynchProgressFragment) sync.getSupportFragmentManager().findFragmentByTag("SAVE_FRAGMENT")).getWorker();
    }

    static void waitIdle(SynchActivity sync) throws InterruptedException {
        // Waiting after opening as well as after starting keeps a start request from overlapping
        // work that is still running.
        waitFor(() -> !worker(sync).isRunning());
    }

    /**
     * Runs one full sync and returns the still-open activity, so callers can inspect its worker or
     * trigger more actions such as another start or a delete.
     */
    static SynchActivity sync(MainActivity main, String mode) throws InterruptedException {
        SynchActivity sync = openSync(main, mode);
        waitIdle(sync);
        menu(sync, R.id.action_start);
        waitIdle(sync);
        return sync;
    }

    /** The same diary on a new device: no database, no media, a fresh process. */
    static MainActivity newDevice(MainActivity main) throws Exception {
        // listFiles returns null for a missing folder, and the loop would then throw, so each of
        // the three storage folders must exist here.
        main.deleteDatabase("diary");
        for (String dir : new String[]{"images", "video", "backgrounds"}) {
            File[] files = main.getStorageDir(dir).listFiles();
            for (File f : files) f.delete();
        }
        // freshProcess is an instance method, so this static helper calls it through a throwaway
        // instance.
        new LocalSyncTest().freshProcess();
        return OpenDiaryTest.launch().get();
    }

    static List<String> rows(SQLiteDatabase db, String sql) {
        List<String> rows = new ArrayList<>();
        // Reads only the first column of each row as a string, in query order. An empty result
        // gives an empty list.
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) rows.add(c.getString(0));
        }
        return rows;
    }

    /** Text, image and video entries on today's page, which gets a stored background. */
    static void fillDiary(MainActivity main) throws Exception {
        EntriesTest.addText(main, "synced text");
        File picked = EntriesTest.jpeg(new File(main.getCacheDir(), "p.jpg"), 20, 20);
        // The same 20x20 JPEG is picked once through each gallery action. assertDiaryRestored
        // later expects two media rows, the first in images and the second in video.
        for (int item : new int[]{R.id.action_galery_capture, R.id.action_galery_capture2}) {
            menu(main, item);
            pick(main, picked);
        }
        PageStore.Background bg = new PageStore.Background();
        // The background file is written straight into the backgrounds folder and saved with a
        // seconds-based timestamp. It is then attached to the page at list position 0.
        File bgFile = EntriesTest.jpeg(new File(main.getStorageDir("backgrounds"), "bg.jpg"), 10, 10);
        bg.setName(bgFile.getPath());
        MainActivity.diaryData.saveBackground(bg, (int) (System.currentTimeMillis() / 1000));
        PageStore.Page page = list(main).getItem(0).getPage();
        page.setBackground(bg);
        MainActivity.diaryData.savePage(page);
    }

    /**
     * Checks the restored state: exactly one type 1 row with the original text, two media rows
     * ordered by type whose paths lie in this device's images and video folders, and one page
     * background whose file exists.
     */
    static void assertDiaryRestored(MainActivity main) {
        SQLiteDatabase db = MainActivity.getDatabase(main);
        assertEquals(List.of("synced text"), rows(db, "SELECT data FROM content WHERE type = 1"));
        List<String> media = rows(db, "SELECT data FROM content WHERE type > 1 ORDER BY type");
        assertEquals(2, media.size());
        assertTrue(new File(media.get(0)).exists());
        assertEquals(main.getStorageDir("images"), new File(media.get(0)).getParentFile());
        assertEquals(main.getStorageDir("video"), new File(media.get(1)).getParentFile());
        List<String> bgs = rows(db, "SELECT b.name FROM pages p JOIN backgrounds b ON b._id = p.background_id");
        assertEquals(1, bgs.size());
        assertTrue(new File(bgs.get(0)).exists());
    }

    @Test
    public void folderSyncBothWaysAndClear() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        fillDiary(main);
        // the storage permission was refused once: its reason shows and it is asked for again
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        // Mode "3" writes to Backup/ru.valsavia.mydiary on external storage. There, shared.db ends
        // up with all three content rows and the media folder with three files.
        SynchActivity sync = sync(main, "3");
        assertTrue(ShadowToast.showedToast(main.getString(R.string.storage_permission_rationale)));
        // Even with the rationale shown, the last request asks for exactly one permission,
        // WRITE_EXTERNAL_STORAGE.
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                List.of(shadowOf(sync).getLastRequestedPermission().requestedPermissions));
        assertTrue(worker(sync).isSuccess());
        File backup = new File(Environment.getExternalStorageDirectory(), "Backup/ru.valsavia.mydiary");
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(new File(backup, "shared.db").getPath(), null, 0);
        assertEquals(3, rows(shared, "SELECT data FROM content").size());
        shared.close();
        assertEquals(3, new File(backup, "media").listFiles().length);

        MainActivity second = newDevice(main);
        // The second device starts with an empty content table, so everything asserted after its
        // sync came from the backup.
        assertEquals(0, rows(MainActivity.getDatabase(second), "SELECT _id FROM content").size());
        SynchActivity sync2 = sync(second, "3");
        assertTrue(worker(sync2).isSuccess());
        assertDiaryRestored(second);

        // an edit on this side reaches the backup on the next sync
        PageStore.EntryRecord text = MainActivity.diaryData.loadContentsModifiedBetween(0, -1).stream()
                .filter(e -> e.getType() == 1).findFirst().get();
        text.setData("edited");
        // The modification time is put 5 seconds ahead of now so the edit is later than the
        // previous sync.
        MainActivity.diaryData.saveContent(text, (int) (System.currentTimeMillis() / 1000) + 5);
        menu(sync2, R.id.action_start);
        waitIdle(sync2);
        // The earlier handle was closed, so the shared database is reopened to read what the
        // second sync wrote.
        shared = SQLiteDatabase.openDatabase(new File(backup, "shared.db").getPath(), null, 0);
        assertEquals(List.of("edited"), rows(shared, "SELECT data FROM content WHERE type = 1"));
        shared.close();

        // action_delete asks for confirmation. The positive button clears the backup, after which
        // the whole backup folder is gone.
        menu(sync2, R.id.action_delete);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(sync2);
        assertTrue(worker(sync2).isSuccess());
        assertFalse(backup.exists());

        // the main screen shows the synced entries once the sync screen closes
        assertEquals(0, list(second).getCount());
        sync2.finish();
        // Robolectric does not deliver activity results on its own, so the finished screen's
        // result is handed to the main activity by hand. Only then does the list show the three
        // entries.
        shadowOf(second).receiveResult(sync2.getIntent(), shadowOf(sync2).getResultCode(), shadowOf(sync2).getResultIntent());
        assertEquals(3, list(second).getCount());
    }

    @Test
    public void badModeShowsToastAndChoiceDialogStartsMode() {
        MainActivity main = OpenDiaryTest.launch().get();
        // "7" is not an accepted mode: a toast appears and no activity starts.
        MainActivity.mPreferences.edit().putString("SynchModeSelected", "7").commit();
        menu(main, R.id.action_synch);
        assertEquals(main.getString(R.string.synch_selected_mode_is_bad), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(main).getNextStartedActivity());

        // Mode "0" shows a choice dialog instead. Clicking position 2 starts SynchActivity for a
        // result with synch_mode 1, so list positions and mode numbers differ.
        MainActivity.mPreferences.edit().putString("SynchModeSelected", "0").commit();
        menu(main, R.id.action_synch);
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((AlertDialog) dialog).getListView().performItemClick(null, 2, 2);
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SynchActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("synch_mode", -1));
    }
}
