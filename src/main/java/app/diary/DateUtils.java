/*
 * Static helpers turn epoch milliseconds into a formatted string, whole days or a month index
 * counted from the epoch year, using one shared calendar in the default zone.
 */
package app.diary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public final class DateUtils {
    private static Calendar mCalendar = GregorianCalendar.getInstance();
    private static final long MILLIS_PER_DAY = 24L * 60L * 60L * 1000L;

    public static final String formatDate(long millis, String format) {
        Date d = new Date(millis);
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(d);
    }

    public static final long toDays(long millis) {
        return millis / MILLIS_PER_DAY;
    }

    public static final int monthsSinceEpoch(long millis) {
        mCalendar.setTimeInMillis(millis);
        // Year and zero-based month give the count: one year after the epoch year, in month 2,
        // gives 1*12+2 = 14.
        return (mCalendar.get(Calendar.YEAR) - 1970) * 12 + mCalendar.get(Calendar.MONTH);
    }
}
