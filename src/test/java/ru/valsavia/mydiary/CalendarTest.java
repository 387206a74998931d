package ru.valsavia.mydiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.Drawable;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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

    @Test
    public void pickedDayOpensItsPageAndDaysWithEntriesAreMarked() throws Exception {
        MainActivity main = OpenDiaryTest.launch().get();
        EntriesTest.addText(main, "today's entry");
        menu(main, R.id.action_calendar);
        CalendarDialog dialog = child(main, CalendarDialog.class);
        ViewPager pager = dialog.findViewById(R.id.calendar_pager);
        Calendar now = Calendar.getInstance();
        assertEquals(DateUtils.monthsSinceEpoch(now.getTimeInMillis()), pager.getCurrentItem());
        String[] months = dialog.getResources().getStringArray(R.array.monts);
        dialog.findViewById(R.id.btnNextMonth).performClick();
        dialog.findViewById(R.id.btnPrevMonth).performClick();
        assertEquals(months[now.get(Calendar.MONTH)] + " " + now.get(Calendar.YEAR),
                ((TextView) dialog.findViewById(R.id.textCurrentPeriod)).getText().toString());

        GridView grid = null;
        for (Fragment f : dialog.getSupportFragmentManager().getFragments()) {
            if (f instanceof MonthGridFragment && DateUtils.monthsSinceEpoch(
                    f.getArguments().getLong("time")) == pager.getCurrentItem()) {
                grid = (GridView) f.getView();
            }
        }
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        CalendarGridAdapter adapter = (CalendarGridAdapter) grid.getAdapter();
        int today = -1, other = -1;
        for (int i = 0; i < adapter.getCount(); i++) {
            String d = day(adapter.getDayMillis(i));
            if (d.equals(day(System.currentTimeMillis()))) today = i;
            else if (other < 0 && d.endsWith(now.get(Calendar.DAY_OF_MONTH) == 15 ? "16" : "15")) other = i;
        }
        Drawable marked = adapter.getView(today, null, grid).findViewById(R.id.tvDay).getBackground();
        assertNotNull(marked);
        assertNull(adapter.getView(other, null, grid).findViewById(R.id.tvDay).getBackground());

        long picked = adapter.getDayMillis(other);
        grid.performItemClick(adapter.getView(other, null, grid), other, other);
        returnResult(main, dialog);
        assertNotNull(MainActivity.diaryData.findPageByDate(day(picked)));
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(picked),
                ((TextView) main.findViewById(R.id.text)).getText().toString());
    }

    @Test
    public void gridPositionsCrossMonthAndYearEdges() {
        // January 2025 starts on a Wednesday: two days of December 2024 lead the grid
        CalendarGridAdapter jan = new CalendarGridAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2025, Calendar.JANUARY, 1).getTimeInMillis());
        assertEquals(35, jan.getCount());
        assertEquals("20241230", day(jan.getDayMillis(0)));
        assertEquals("20250101", day(jan.getDayMillis(2)));
        assertEquals("20250131", day(jan.getDayMillis(32)));
        assertEquals("20250201", day(jan.getDayMillis(33)));
        // December 2024 starts on a Sunday and its grid runs into January 2025
        CalendarGridAdapter dec = new CalendarGridAdapter(RuntimeEnvironment.getApplication(),
                new GregorianCalendar(2024, Calendar.DECEMBER, 1).getTimeInMillis());
        assertEquals(42, dec.getCount());
        assertEquals("20241125", day(dec.getDayMillis(0)));
        assertEquals("20241201", day(dec.getDayMillis(6)));
        assertEquals("20250105", day(dec.getDayMillis(41)));
    }
}
