/*
 * Drives the settings screen under Robolectric, starting from a freshly launched main diary
 * activity. openSettings opens the screen from the main menu and click taps one preference row by
 * its key. The tests then check that each choice reaches the diary: its open pages, the shared
 * static MainActivity.mPreferences, the intents it starts, and the log screen. Each step reads
 * back what the step before it wrote, so the steps must keep their order.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileWriter;

import app.database.PageStore;
import app.diary.Logger;
import ru.valsavia.mydiary.forms.BackgroundActivity;
import ru.valsavia.mydiary.forms.LogActivity;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.mydiary.forms.SettingsActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends DiaryTestBase {

    /**
     * The settings activity is started from the main menu and picked up with child; idling the
     * main looper runs whatever the start posted before the caller reads settings.fragment.
     */
    static SettingsActivity openSettings(MainActivity main) {
        menu(main, R.id.action_settings);
        SettingsActivity settings = child(main, SettingsActivity.class);
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /**
     * Scans the fragment's list for the row whose adapter item is the very Preference found for
     * key, compared by identity, and clicks that row. A key with no row clicks nothing and does
     * not fail. Idling afterwards runs the click's posted handling, so dialogs and child
     * activities exist when this returns.
     */
    static void click(SettingsActivity settings, String key) {
        ListView list = settings.fragment.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) == settings.fragment.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void defaultBackgroundAndTextStyleReachOpenPages() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        EntriesTest.addText(main, "styled");
        SettingsActivity settings = openSettings(main);
        // The background row starts the picker for a result; the add menu plus pick then feed it a
        // 30 by 30 JPEG written to the cache dir.
        click(settings, "DefaultBackground");
        BackgroundActivity picker = child(settings, BackgroundActivity.class);
        menu(picker, R.id.action_add_background);
        pick(picker, EntriesTest.jpeg(new File(main.getCacheDir(), "bg.jpg"), 30, 30));
        android.widget.GridView grid = picker.findViewById(R.id.gridView);
        // The new background is read from grid position 4, and its file must have been copied into
        // the app's backgrounds storage dir rather than left in the cache.
        PageStore.Background added = (PageStore.Background) grid.getAdapter().getItem(4);
        assertEquals(main.getStorageDir("backgrounds"), new File(added.getName()).getParentFile());
        grid.performItemClick(grid.getAdapter().getView(4, null, grid), 4, 4);
        // returnResult hands the picker's choice back to settings; after that the chosen id is in
        // the preferences and the page already open has a background.
        returnResult(settings, picker);
        assertEquals(added.getId(), MainActivity.mPreferences.getLong("DefaultBackground", 0));
        assertNotNull(main.findViewById(R.id.layoutPage).getBackground());
        // the settings row shows its title and the picked background as its preview
        ListView rows = settings.fragment.getListView();
        // Row 0 is the background preference; its layout holds the title and a backgroundView
        // preview whose bitmap keeps the source's 30-pixel width.
        View backgroundRow = rows.getAdapter().getView(0, null, rows);
        assertEquals(settings.getString(R.string.pref_default_background),
                ((TextView) backgroundRow.findViewById(android.R.id.title)).getText().toString());
        ImageView preview = backgroundRow.findViewById(R.id.backgroundView);
        assertEquals(30, ((BitmapDrawable) preview.getDrawable()).getBitmap().getWidth());

        click(settings, "TextColor");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 8 of the colour dialog is the one the assertion below expects to be red, and the
        // main page's rows are re-rendered with it.
        dialog.getListView().performItemClick(null, 8, 8);
        ListView list = main.findViewById(android.R.id.list);
        TextView row = list.getAdapter().getView(0, null, list).findViewById(R.id.textContent);
        assertEquals(Color.RED, row.getCurrentTextColor());

        // pages moved through leave the screen; a bad text size then only shows a toast
        for (int day = 1; day <= 3; day++) {
            // 86_400_000 ms is one day, so days 1 to 3 open yesterday back to three days ago, each
            // given one entry, which leaves the pager four pages.
            main.showDate(System.currentTimeMillis() - day * 86_400_000L);
            EntriesTest.addText(main, "day " + day);
        }
        ViewPager pager = main.findViewById(R.id.content_pager);
        // Visiting items 0 to 3 one at a time, idling after each, makes the pager create and drop
        // page fragments as swipes would.
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i, false);
            ShadowLooper.idleMainLooper();
        }
        EditTextPreference size = (EditTextPreference) settings.fragment.findPreference("TextSize");
        // The toast text is the NumberFormatException message that Java's integer parsing gives
        // for an empty string, so bad input is caught and shown instead of crashing.
        size.setText("");
        assertEquals("For input string: \"\"", ShadowToast.getTextOfLatestToast());
        size.setText("30");
        // instantiateItem fetches or rebuilds the fragment for position 3, so its rows must
        // already use the new size of 30.
        list = ((ListFragment) pager.getAdapter().instantiateItem(pager, 3)).getListView();
        row = list.getAdapter().getView(0, null, list).findViewById(R.id.textContent);
        assertEquals(30, row.getTextSize(), 0);

        // A default text saved under DefTextRow is passed as the text extra of the add-text
        // request.
        MainActivity.mPreferences.edit().putString("DefTextRow", "From settings").commit();
        menu(main, R.id.action_add_text);
        assertEquals("From settings", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("text"));

        ListPreference storage = (ListPreference) settings.fragment.findPreference("ExternalStorageSelected");
        assertTrue(storage.isEnabled());
        // Each storage entry must read as a name followed by "(free N unit of M unit)".
        assertTrue(storage.getEntries()[0].toString().matches(".+ \\(free \\d+ \\w+ of \\d+ \\w+\\)"));
        // Turning UseExternalStorage off must also disable the storage list, which depends on it.
        click(settings, "UseExternalStorage");
        assertFalse(MainActivity.mPreferences.getBoolean("UseExternalStorage", true));
        assertFalse(storage.isEnabled());

        // the screen is rebuilt after a rotation
        SettingsActivity rotated = Robolectric.buildActivity(SettingsActivity.class).setup().recreate().get();
        assertNotNull(rotated.fragment.findPreference("DefaultBackground"));
    }

    @Test
    public void logScreenSetsLevelClearsAndSends() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        SettingsActivity settings = openSettings(main);
        // The LogPref row opens LogActivity as a child of settings.
        click(settings, "LogPref");
        LogActivity log = child(settings, LogActivity.class);
        CheckBox enabled = log.findViewById(R.id.cbLogEnabled);
        // Ticking the box sets LogLevel to 1, and the all-events radio then raises it to 2.
        enabled.performClick();
        assertEquals(1, MainActivity.mPreferences.getInt("LogLevel", 0));
        log.findViewById(R.id.rbAllEvent).performClick();
        assertEquals(2, MainActivity.mPreferences.getInt("LogLevel", 0));
        Logger.INSTANCE.logInfo("something to log");
        // FileWriter needs the logs folder to exist already. The extra 3000-character file counts
        // in getLogSize, so the size covers every file in that folder.
        File extra = new File(new File(log.getFilesDir(), "logs"), "old.txt");
        try (FileWriter w = new FileWriter(extra)) {
            w.write(new String(new char[3000]).replace('\0', 'x'));
        }
        assertTrue(Logger.INSTANCE.getLogSize() > 3000);

        // Send starts a chooser for a result. The mail intent inside it uses ACTION_SEND_MULTIPLE,
        // and its first stream is the zipped logs in Downloads.
        log.findViewById(R.id.btnLogSend).performClick();
        Intent chooser = shadowOf(log).getNextStartedActivityForResult().intent;
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
        File zip = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "mydiary_logs.zip");
        assertTrue(zip.length() > 0);
        assertEquals(android.net.Uri.fromFile(zip), mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0));
        // Getting result code 0 back from the chooser makes the log screen delete the zip.
        shadowOf(log).receiveResult(chooser, 0, new Intent());
        assertFalse(zip.exists());

        // Clear empties the logs, and the check box label, built from log_info with size 0 and
        // unit B, shows it.
        log.findViewById(R.id.btnLogClear).performClick();
        assertEquals(0, Logger.INSTANCE.getLogSize());
        assertEquals(log.getString(R.string.log_info, 0L, "B"), enabled.getText().toString());
    }
}
