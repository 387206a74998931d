/*
 * Runs Google Drive sync against a DriveServer on a local port, whose files live in a temporary
 * folder the tests can read directly. openDrive points the app at that server, opens the sync
 * screen and answers its sign-in request. start runs a sync and waits for the worker to stop. The
 * tests sync one device up, restore it on a second device, clear the remote diary, and check the
 * messages for deleted media and for a stopped server.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valsavia.mydiary.LocalSyncTest.openSync;
import static ru.valsavia.mydiary.LocalSyncTest.worker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.function.BooleanSupplier;

import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.synchronization.SynchActivity;
import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DriveSyncTest extends DiaryTestBase {
    private DriveServer server;
    private File folder;
    private File diary;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server take a free port, which port() gives back when the root URL is
        // built. The remote diary is expected under MyAppFolder.
        folder = java.nio.file.Files.createTempDirectory("drive").toFile();
        diary = new File(folder, "MyAppFolder/com.example.mydiary");
        server = new DriveServer(0, folder);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens SynchActivity in Google Drive mode and signs in when it asks. */
    private SynchActivity openDrive(MainActivity main) throws Exception {
        // ShowSynchLog is turned on for the log checks made through statusText.
        MainActivity.mPreferences.edit().putString("drive_root_url", "http://127.0.0.1:" + server.port() + "/")
                .putBoolean("ShowSynchLog", true).commit();
        SynchActivity sync = openSync(main, "1");
        ShadowActivity.IntentForResult signIn = shadowOf(sync).getNextStartedActivityForResult();
        // Sign-in must be started for result with this request code and the sign-in action.
        assertEquals(9002, signIn.requestCode);
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, signIn.intent.getAction());
        // The result carries the account as an extra. The worker then gets ready, and waitFor
        // allows up to a minute before the assert.
        shadowOf(sync).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, "diary@example.com"));
        waitFor(() -> worker(sync).isReady());
        assertTrue(worker(sync).isReady());
        return sync;
    }

    private static void start(SynchActivity sync) throws InterruptedException {
        menu(sync, R.id.action_start);
        // Waits until the worker stops, whether the sync succeeded or failed.
        waitFor(() -> !worker(sync).isRunning());
    }

    private static String log(SynchActivity sync) {
        return ((TextView) sync.findViewById(R.id.statusText)).getText().toString();
    }

    @Test
    public void driveSyncsBothWaysAndClears() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        LocalSyncTest.fillDiary(main);
        SynchActivity sync = openDrive(main);
        start(sync);
        assertTrue(log(sync), worker(sync).isSuccess());
        File media = new File(diary, "media");
        // The filled diary must yield three media files. Waiting on their lengths covers files
        // that appear before their bytes are written.
        waitFor(() -> media.listFiles().length == 3 && media.listFiles()[0].length() > 0
                && media.listFiles()[1].length() > 0 && media.listFiles()[2].length() > 0);
        for (File f : media.listFiles()) assertTrue(f.getName(), f.length() > 0);
        // The shared database written to the folder must hold three content rows.
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(new File(diary, "shared.db").getPath(), null, 0);
        assertEquals(3, LocalSyncTest.rows(shared, "SELECT data FROM content").size());
        shared.close();

        // a second device finds the folders (the stand-in refuses a second folder of one name)
        MainActivity second = LocalSyncTest.newDevice(main);
        SynchActivity sync2 = openDrive(second);
        start(sync2);
        assertTrue(log(sync2), worker(sync2).isSuccess());
        LocalSyncTest.assertDiaryRestored(second);

        // After confirmation, clearing removes the diary's folder but keeps MyAppFolder.
        menu(sync2, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitFor(() -> !worker(sync2).isRunning());
        assertTrue(worker(sync2).isSuccess());
        assertFalse(diary.exists());
        assertTrue(new File(folder, "MyAppFolder").exists());
    }

    @Test
    public void missingMediaIsReportedAndServerDownFails() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        LocalSyncTest.fillDiary(main);
        SynchActivity sync = openDrive(main);
        start(sync);
        File media = new File(diary, "media");
        waitFor(() -> media.exists() && media.listFiles().length == 3);
        // After a short pause the uploaded media are deleted, so the second device finds rows
        // whose files are gone.
        Thread.sleep(300);
        for (File f : media.listFiles()) f.delete();

        MainActivity second = LocalSyncTest.newDevice(main);
        SynchActivity sync2 = openDrive(second);
        start(sync2);
        assertTrue(log(sync2), log(sync2).contains(second.getString(R.string.media_file_not_found)));

        // With the server stopped, the same screen's next sync must fail and report it in the log.
        server.stop();
        start(sync2);
        assertTrue(worker(sync2).isFailed());
        assertTrue(log(sync2), log(sync2).contains(second.getString(R.string.synch_is_failed)));
        // with the server down the folders can't be set up, so a new sync screen is not ready
        SynchActivity sync3 = openSync(second, "1");
        // No sync is started here, so the wait is only until the new screen's folder setup stops
        // being busy.
        waitFor(() -> !worker(sync3).isBusy());
        assertTrue(worker(sync3).isFailed());
    }
}
