/*
 * Checks the folder sync's merge rules by editing the backup's shared.db between runs. sync(main,
 * "3") syncs into the external Backup folder; the tests then rewrite rows there and run Start
 * again to see which side wins. shared() opens that database afresh each time and must be closed
 * before the next run. localText reads the device's text back from its own database.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valsavia.mydiary.LocalSyncTest.rows;
import static ru.valsavia.mydiary.LocalSyncTest.sync;
import static ru.valsavia.mydiary.LocalSyncTest.waitIdle;
import static ru.valsavia.mydiary.LocalSyncTest.worker;

import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.List;

import app.database.PageStore;
import app.diary.FileUtils;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.synchronization.SynchActivity;
import ru.valsavia.synchronization.SynchStatus;

/** The merge rules of the folder sync, seen through the backup's shared.db. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SyncRulesTest extends DiaryTestBase {
    /**
     * The folder that mode "3" syncs into, holding shared.db and media/.
     */
    private final File backup = new File(Environment.getExternalStorageDirectory(), "Backup/ru.valsavia.mydiary");

    private SQLiteDatabase shared() {
        return SQLiteDatabase.openDatabase(new File(backup, "shared.db").getPath(), null, 0);
    }

    /**
     * Reads the data of the first type-1 row, which these tests hold to be their one text entry;
     * with no such row get(0) throws.
     */
    private static String localText() {
        return rows(MainActivity.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()), "SELECT data FROM content WHERE type = 1").get(0);
    }

    @Test
    public void newerSideWinsEqualTimesLeaveBothAndRemovalsAreCarried() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        PageStore.EntryRecord text = EntriesTest.addText(main, "local");
        SynchActivity sync = sync(main, "3");

        SQLiteDatabase shared = shared();
        // Only data changes, so modification_time stays equal on both sides, and the run must keep
        // "local": equal times change neither copy.
        shared.execSQL("UPDATE content SET data = 'same time' WHERE type = 1");
        shared.close();
        menu(sync, R.id.action_start);
        waitIdle(sync);
        assertEquals("local", localText());

        shared = shared();
        // Adding 100 to modification_time makes the backup row newer, so the run must copy it to
        // the device.
        shared.execSQL("UPDATE content SET data = 'newer in backup', modification_time = modification_time + 100 WHERE type = 1");
        shared.close();
        menu(sync, R.id.action_start);
        waitIdle(sync);
        assertEquals("newer in backup", localText());

        PageStore.EntryRecord loaded = MainActivity.diaryData.loadContent(text.getId());
        loaded.setRemoved(true);
        // Saving with a time 100 past the loaded one makes the device newer, so the removed flag
        // must reach the backup as 1.
        MainActivity.diaryData.saveContent(loaded, loaded.getModificationTime() + 100);
        menu(sync, R.id.action_start);
        waitIdle(sync);
        shared = shared();
        assertEquals(List.of("1"), rows(shared, "SELECT removed FROM content WHERE type = 1"));
        // predefined backgrounds are matched by id and never copied
        assertEquals(List.of("3"), rows(shared, "SELECT count(*) FROM backgrounds"));
        // both stores log the sync under this diary's uuid, so the next one starts from there
        String uuid = MainActivity.diaryData.getUuid();
        // Four runs so far, the first sync and three Starts, so four synchlog rows under this uuid
        // in each store.
        assertEquals(4, rows(shared, "SELECT _id FROM synchlog WHERE uuid = '" + uuid + "'").size());
        shared.close();
        assertEquals(4, rows(MainActivity.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()), "SELECT _id FROM synchlog WHERE uuid = '" + uuid + "'").size());
        assertEquals(3, rows(MainActivity.getDatabase(org.robolectric.RuntimeEnvironment.getApplication()), "SELECT _id FROM backgrounds").size());
    }

    @Test
    public void manySmallPhotosKeepTheirOwnFiles() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        PageStore.Page today = MainActivity.diaryData.queryPages(null, null, null, true, null).get(0);
        // 300 photos sized i by 1 give 300 files, none alike, which must stay separate after the
        // restore.
        for (int i = 1; i <= 300; i++) {
            PageStore.EntryRecord photo = new PageStore.EntryRecord();
            photo.setType(2);
            photo.setData(EntriesTest.jpeg(new File(main.getStorageDir("images"), i + ".jpg"), i, 1).getPath());
            photo.setPage(today);
            MainActivity.diaryData.saveContent(photo);
        }
        assertTrue(worker(sync(main, "3")).isSuccess());
        MainActivity second = LocalSyncTest.newDevice(main);
        assertTrue(worker(sync(second, "3")).isSuccess());
        // loadContentsModifiedBetween(0, -1) is used to fetch every entry; each file's MD5 must
        // equal the checksum stored with its row.
        List<PageStore.EntryRecord> photos = MainActivity.diaryData.loadContentsModifiedBetween(0, -1);
        assertEquals(300, photos.size());
        for (PageStore.EntryRecord photo : photos) {
            assertEquals(photo.getMd5(), FileUtils.fileMd5(new File(photo.getData())));
        }
    }

    @Test
    public void mediaMissingFromBackupIsReportedAndStopCancels() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        MainActivity.mPreferences.edit().putBoolean("ShowSynchLog", true).commit();
        LocalSyncTest.fillDiary(main);
        sync(main, "3");
        // Emptying media/ after the first sync leaves shared.db naming files that are no longer
        // there.
        for (File f : new File(backup, "media").listFiles()) f.delete();

        MainActivity second = LocalSyncTest.newDevice(main);
        MainActivity.mPreferences.edit().putBoolean("ShowSynchLog", true).commit();
        SynchActivity sync = sync(second, "3");
        String log = ((TextView) sync.findViewById(R.id.statusText)).getText().toString();
        // The second device's restore must name the missing media in its status log.
        assertTrue(log, log.contains(second.getString(R.string.media_file_not_found)));

        // Stop comes before the main thread hears the run's result, however fast the run is
        shadowOf(sync).clickMenuItem(R.id.action_start);
        menu(sync, R.id.action_stop);
        waitIdle(sync);
        // The run ends canceled, not success or failed, and the status says it was broken off.
        assertEquals(SynchStatus.canceled, worker(sync).getStatus());
        assertTrue(((TextView) sync.findViewById(R.id.statusText)).getText().toString()
                .contains(second.getString(R.string.synch_is_break)));
    }
}
