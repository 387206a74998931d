/*
 * Launches MainActivity the way the launcher would and checks the state after a first start and
 * after a later one. The first test reads the new database directly: schema version 2, a
 * 36-character UUID in metadata, three predefined backgrounds, and a page for today whose date
 * heads the screen. The second adds entries on two dates, moves the pager, and relaunches to see
 * the last viewed position restored.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;

import ru.valsavia.mydiary.forms.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class OpenDiaryTest extends DiaryTestBase {

    static ActivityController<MainActivity> launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setup takes the activity through create, start, resume and visible, so callers get a
        // ready activity.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    @Test
    public void firstLaunchCreatesDatabaseAndShowsToday() {
        MainActivity activity = launch().get();
        SQLiteDatabase db = MainActivity.getDatabase(activity);
        assertEquals(2, db.getVersion());
        try (Cursor c = db.rawQuery("SELECT value FROM metadata WHERE name = 'UUID'", null)) {
            assertTrue(c.moveToFirst());
            assertEquals(36, c.getString(0).length());
        }
        try (Cursor c = db.rawQuery("SELECT count(*) FROM backgrounds WHERE predefined = 1", null)) {
            c.moveToFirst();
            assertEquals(3, c.getInt(0));
        }
        // Page dates are stored as yyyyMMdd, while the header shows dd MMMM yyyy in the default
        // locale.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertNotNull(MainActivity.diaryData.findPageByDate(today));
        TextView header = activity.findViewById(R.id.text);
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date()), header.getText().toString());
    }

    @Test
    public void laterLaunchReturnsToLastPageViewed() {
        MainActivity activity = launch().get();
        EntriesTest.addText(activity, "today");
        // 86,400,000 ms is one day, so this goes three days back. The entry there creates a second
        // page, giving the pager two items.
        activity.showDate(System.currentTimeMillis() - 86_400_000L * 3);
        EntriesTest.addText(activity, "earlier");
        ViewPager pager = activity.findViewById(R.id.content_pager);
        assertEquals(2, pager.getAdapter().getCount());
        // Moving to 1 and back makes 0 the last viewed position through an actual page change, not
        // just the initial state.
        pager.setCurrentItem(1);
        pager.setCurrentItem(0);
        // A separate instance goes through pause, stop and destroy before the final launch, which
        // must come back at position 0.
        launch().pause().stop().destroy();
        MainActivity again = launch().get();
        assertEquals(0, ((ViewPager) again.findViewById(R.id.content_pager)).getCurrentItem());
    }
}
