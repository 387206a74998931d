/*
 * Checks the calendar dialog through the UI: it opens on today's month, marks days that have
 * entries, and a picked day opens its page. It also checks that the month pages survive a rotation
 * and that grid positions cross month and year edges. shownGrid finds the page the pager is
 * showing, and background compares a cell's drawable by constant state. day turns millis into
 * yyyyMMdd keys, the same form the diary uses for page dates.
 */
package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import app.calendar.adapters.CalendarGridAdapter;
import app.diary.DateUtils;
import ru.valsavia.mydiary.dialogs.CalendarDialog;
import ru.valsavia.mydiary.forms.MainActivity;
import ru.valsavia.mydiary.fragments.MonthGridFragment;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest extends DiaryTestBase {

    private static String day(long millis) {
        return new SimpleDateFormat("yyyyMMdd").format(millis);
    }

    /** The month grid that the calendar's pager shows; its month pages are the calendar's own. */
    private static GridView shownGrid(CalendarDialog dialog) {
        // Pager items are indexed by months since the epoch, so the fragment whose time argument
        // maps to the current item is the page on screen; other cached pages are passed over.
        ViewPager pager = dialog.findViewById(R.id.calendar_pager);
        for (Fragment f : dialog.getSupportFragmentManager().findFragmentById(R.id.calendar2)
                .getChildFragmentManager().getFragments()) {
            if (f instanceof MonthGridFragment && DateUtils.monthsSinceEpoch(
                    f.getArguments().getLong("time")) == pager.getCurrentItem()) {
                return (GridView) f.getView();
            }
        }
        return null;
    }

    private static Drawable.ConstantState background(CalendarGridAdapter adapter, int position, GridView grid) {
        Drawable d = adapter.getView(position, null, grid).findViewById(R.id.tvDay).getBackground();
        // Drawables loaded separately are distinct objects, but drawables from one resource share
        // a constant state, so that is what the assertions compare. A cell with no background
        // gives null.
        return d == null ? null : d.getConstantState();
    }

    @Test
    public void pickedDayOpensItsPageAndDaysWithEntriesAreMarked() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        Calendar now = Calendar.getInstance();
        int today = now.get(Calendar.DAY_OF_MONTH);
        // Days 15 and 10 are used unless today is one of them, so the marked day and the free day
        // are never today and never equal. For example, on the 15th the entry goes on the 16th.
        String otherDay = today == 15 ? "16" : "15", freeDay = today == 10 ? "11" : "10";
        Calendar other = (Calendar) now.clone();
        other.set(Calendar.DAY_OF_MONTH, Integer.parseInt(otherDay));
        // The entry is added on the other day, then the diary goes back to today so the calendar
        // opens on today's month.
        main.showDate(other.getTimeInMillis());
        EntriesTest.addText(main, "an entry");
        main.showDate(now.getTimeInMillis());
        menu(main, R.id.action_calendar);
        CalendarDialog dialog = child(main, CalendarDialog.class);
        ViewPager pager = dialog.findViewById(R.id.calendar_pager);
        assertEquals(DateUtils.monthsSinceEpoch(now.getTimeInMillis()), pager.getCurrentItem());
        String[] months = dialog.getResources().getStringArray(R.array.monts);
        // Next followed by previous must come back to the starting month, which the header text
        // confirms.
        dialog.findViewById(R.id.btnNextMonth).performClick();
        dialog.findViewById(R.id.btnPrevMonth).performClick();
        assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
                ((TextView) dialog.findViewById(R.id.textCurrentPeriod)).getText().toString());

        GridView grid = shownGrid(dialog);
        // A pause and a main-looper drain before the adapter is read, so updates posted to the
        // grid have run.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        CalendarGridAdapter adapter = (CalendarGridAdapter) grid.getAdapter();
        int todayAt = -1, marked = -1, free = -1;
        // Only the first cell whose yyyyMMdd key ends in each day number is taken.
        for (int i = 0; i < adapter.getCount(); i++) {
            String d = day(adapter.getDayMillis(i));
            if (d.equals(day(now.getTimeInMillis()))) todayAt = i;
            else if (marked < 0 && d.endsWith(otherDay)) marked = i;
            else if (free < 0 && d.endsWith(freeDay)) free = i;
        }
        // today, with no entries, keeps its highlight; the day with an entry is marked
        assertEquals(dialog.getDrawable(R.drawable.calendar_details_background2).getConstantState(),
                background(adapter, todayAt, grid));
        assertEquals(dialog.getDrawable(R.drawable.calendar_details_background3).getConstantState(),
                background(adapter, marked, grid));
        // The free day has no entry and is not today, so it has no background at all.
        assertNull(background(adapter, free, grid));

        long picked = adapter.getDayMillis(free);
        // Clicking the free day makes the dialog return it. Once the result reaches the main
        // screen, that day's page must exist and its date must be shown.
        grid.performItemClick(adapter.getView(free, null, grid), free, free);
        returnResult(main, dialog);
        assertNotNull(MainActivity.diaryData.findPageByDate(day(picked)));
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(picked),
                ((TextView) main.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void monthPagesFollowTheDialogThroughARotation() {
        OpenDiaryTest.launch();
        ActivityController<CalendarDialog> controller = Robolectric.buildActivity(CalendarDialog.class).setup();
        // recreate() rebuilds the dialog as a configuration change does. The shown grid's adapter
        // must hold the new activity as its context.
        controller.recreate();
        CalendarDialog rotated = controller.get();
        assertSame(rotated, ((CalendarGridAdapter) shownGrid(rotated).getAdapter()).getContext());
    }

    @Test
    public void gridPositionsCrossMonthAndYearEdges() {
        // January 2025 starts on a Wednesday: two days of December 2024 lead the grid
        CalendarGridAdapter jan = new CalendarGridAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2025, Calendar.JANUARY, 1).getTimeInMillis());
        // Weeks start on Monday. 1 January 2025 is a Wednesday, so cells 0 and 1 are 30 and 31
        // December. 2 + 31 = 33 cells, rounded up to whole weeks gives 35, so cells 33 and 34 are
        // 1 and 2 February.
        assertEquals(35, jan.getCount());
        assertEquals("20241230", day(jan.getDayMillis(0)));
        assertEquals("20250101", day(jan.getDayMillis(2)));
        assertEquals("20250131", day(jan.getDayMillis(32)));
        assertEquals("20250201", day(jan.getDayMillis(33)));
        // any day of the month gives the same grid: 20 January 2025 is a Monday
        CalendarGridAdapter fromMonday = new CalendarGridAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2025, Calendar.JANUARY, 20).getTimeInMillis());
        assertEquals("20250101", day(fromMonday.getDayMillis(2)));
        // December 2024 starts on a Sunday and its grid runs into January 2025
        CalendarGridAdapter dec = new CalendarGridAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2024, Calendar.DECEMBER, 1).getTimeInMillis());
        // 1 December 2024 falls in the seventh column, so six November days lead. 6 + 31 = 37
        // cells, rounded up to 42, so the grid ends on 5 January.
        assertEquals(42, dec.getCount());
        assertEquals("20241125", day(dec.getDayMillis(0)));
        assertEquals("20241201", day(dec.getDayMillis(6)));
        assertEquals("20250105", day(dec.getDayMillis(41)));
    }
}
