/*
 * Runs the network (SMB) sync against a local SambaServer that is started once for the class and
 * closed after it. openShare opens the sync screen in mode "2" and answers its share dialog. start
 * presses Start and waits with LocalSyncTest.waitIdle. The tests check where the diary lands on
 * the share, that a second device restores it, and that Clear removes it. They also check that a
 * wrong password and a closed port fail, and that Stop leaves the screen able to run again.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.valsavia.mydiary.LocalSyncTest.openSync;
import static ru.valsavia.mydiary.LocalSyncTest.waitIdle;
import static ru.valsavia.mydiary.LocalSyncTest.worker;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import jcifs.smb.NtlmPasswordAuthentication;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.synchronization.SmbSynchManager;
import ru.valsavia.synchronization.SynchActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmbSyncTest extends DiaryTestBase {
    /**
     * Shared by both tests, so they use separate places on the share: the first test uses the
     * share's top and deletes it at the end, and the second uses /retry.
     */
    private static SambaServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new SambaServer();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** Opens SynchActivity in network mode and answers the settings dialog it shows. */
    static SynchActivity openShare(MainActivity main, String url, String user, String password) throws Exception {
        // Mode "2" is the network sync, which opens with the share settings dialog that the lines
        // below fill in.
        SynchActivity sync = openSync(main, "2");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etURL)).setText(url);
        ((EditText) dialog.findViewById(R.id.etUser)).setText(user);
        ((EditText) dialog.findViewById(R.id.etPassword)).setText(password);
        // The positive button saves URL, user and password; idling runs what the save posts before
        // the caller reads the worker.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return sync;
    }

    static void start(SynchActivity sync) throws Exception {
        menu(sync, R.id.action_start);
        waitIdle(sync);
    }

    @Test
    public void shareSyncsBothWaysAndClears() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        LocalSyncTest.fillDiary(main);
        SynchActivity sync = openShare(main, server.url(), "", "");
        assertEquals("smb://" + server.url() + "/", MainActivity.mPreferences.getString("network_storage_url", ""));
        // An empty user and password must give the library's shared ANONYMOUS authentication,
        // compared by identity.
        assertTrue(((SmbSynchManager) worker(sync)).getAuth() == NtlmPasswordAuthentication.ANONYMOUS);
        start(sync);
        assertTrue(worker(sync).isSuccess());
        // Everything lands in a folder named after the package inside the share. It must hold
        // shared.db with three content rows and three media files, matching what fillDiary adds.
        File root = new File(server.share, "ru.valsavia.mydiary");
        SQLiteDatabase shared = SQLiteDatabase.openDatabase(new File(root, "shared.db").getPath(), null, 0);
        assertEquals(3, LocalSyncTest.rows(shared, "SELECT data FROM content").size());
        shared.close();
        assertEquals(3, new File(root, "media").listFiles().length);

        MainActivity second = LocalSyncTest.newDevice(main);
        // Removing the saved URL makes the second device begin without the first one's share
        // setting before its own dialog is answered.
        MainActivity.mPreferences.edit().remove("network_storage_url").commit();
        SynchActivity sync2 = openShare(second, server.url(), SambaServer.USER, SambaServer.PASSWORD);
        assertEquals(SambaServer.USER, ((SmbSynchManager) worker(sync2)).getAuth().getUsername());
        start(sync2);
        assertTrue(worker(sync2).isSuccess());
        LocalSyncTest.assertDiaryRestored(second);

        // Clear asks for confirmation, then must remove the whole package folder from the share.
        menu(sync2, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitIdle(sync2);
        assertTrue(worker(sync2).isSuccess());
        assertFalse(root.exists());
    }

    @Test
    public void wrongPasswordOrStoppedServerFails() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        // ShowSynchLog makes statusText show the run's log, where the failure message is looked
        // for.
        MainActivity.mPreferences.edit().putBoolean("ShowSynchLog", true).commit();
        LocalSyncTest.fillDiary(main);
        // The wrong password is tried on the /retry path, so this run's files stay apart from the
        // other test's.
        SynchActivity sync = openShare(main, server.url() + "/retry", SambaServer.USER, "wrong");
        start(sync);
        assertTrue(worker(sync).isFailed());
        String log = ((TextView) sync.findViewById(R.id.statusText)).getText().toString();
        assertTrue(log, log.contains(sync.getString(R.string.synch_is_failed)));
        // neither a tap on the status nor Clear starts anything while failed, and no spinner shows
        sync.findViewById(R.id.statusImage).performClick();
        menu(sync, R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, sync.findViewById(R.id.statusImage).getVisibility());
        assertEquals(View.GONE, sync.findViewById(R.id.progressBar).getVisibility());

        // the corrected password syncs on the same screen
        menu(sync, R.id.action_settings);
        AlertDialog settings = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) settings.findViewById(R.id.etPassword)).setText(SambaServer.PASSWORD);
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        start(sync);
        assertTrue(worker(sync).isSuccess());
        File root = new File(server.share, "retry/ru.valsavia.mydiary");
        assertTrue(new File(root, "shared.db").exists());
        assertEquals(3, new File(root, "media").listFiles().length);

        // a stopped run frees its place: once the settings are saved again, Start runs
        shadowOf(sync).clickMenuItem(R.id.action_start);
        menu(sync, R.id.action_stop);
        // Waits until the status text says the run was broken off.
        waitFor(() -> ((TextView) sync.findViewById(R.id.statusText)).getText().toString()
                .contains(sync.getString(R.string.synch_is_break)));
        menu(sync, R.id.action_settings);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        start(sync);
        assertTrue(worker(sync).isSuccess());

        // Binding port 0 takes a free port, and closing it leaves nothing listening there, so the
        // next connection is refused and the run must fail; the try's second close has no effect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            int port = closed.getLocalPort();
            closed.close();
            menu(sync, R.id.action_settings);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.etURL)).setText("127.0.0.1:" + port + "/diary");
            ((EditText) dialog.findViewById(R.id.etUser)).setText("");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
        }
        start(sync);
        assertTrue(worker(sync).isFailed());
    }
}
