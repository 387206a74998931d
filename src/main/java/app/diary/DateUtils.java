package app.diary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtils {
    private static Calendar mCalendar = GregorianCalendar.getInstance();
    /**
     * 86,400,000 ms.
     */
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    public static final String formatDate(long milis, String frmt) {
        Date d = new Date(milis);
        SimpleDateFormat sdf = new SimpleDateFormat(frmt);
        return sdf.format(d);
    }

    public static final long toDays(long milis) {
        // Integer division truncates, so 90,000,000 ms gives 1 day.
        return milis / MILLIS_PER_DAY;
    }

    public static final int monthsSinceEpoch(long milis) {
        mCalendar.setTimeInMillis(milis);
        // MONTH is zero-based in the default time zone, so March 1970 gives 2.
        return (mCalendar.get(Calendar.YEAR) - 1970) * 12 + mCalendar.get(Calendar.MONTH);
    }
}
