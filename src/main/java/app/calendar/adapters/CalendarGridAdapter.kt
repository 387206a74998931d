/*
 * Builds a month grid of whole Monday-first weeks for an ArrayAdapter. The constructor reads the
 * month, finds the weekday offset of the 1st and counts the rows, then fills the adapter through
 * the overridable createItems. Only after that does it record the previous month's length and
 * today's grid position. Each item stores a day index relative to the 1st: negative for the
 * previous month's tail, and at or above daysInMonth for the next month's head. getView and
 * getDayMillis turn that index back into a shown day number or a date, using year, month,
 * daysInMonth and previousMonthDays.
 */
package app.calendar.adapters

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import app.diary.DateUtils
import ru.valsavia.mydiary.R
import java.util.Calendar
import java.util.GregorianCalendar

@Suppress("SpellCheckingInspection")
open class CalendarGridAdapter(context: Context, timeMillis: Long) :
    ArrayAdapter<CalendarGridAdapter.DayItem>(context, R.layout.calendar_details) {
    /**
     * Year and zero-based month of timeMillis; getDayMillis builds its dates from these two
     * values.
     */
    private var year = 0
    private var month = 0
    private var daysInMonth = 0
    private var previousMonthDays = 0
    protected var selectedPosition: Long = 0

    /**
     * @param context  the current context
     * @param timeMillis a time within the month to show, in milliseconds since Jan. 1, 1970 UTC.
     */
    init {
        val calendar = GregorianCalendar.getInstance()
        val selectedDay = DateUtils.toDays(calendar.timeInMillis)
        calendar.timeInMillis = timeMillis
        year = calendar[Calendar.YEAR]
        month = calendar[Calendar.MONTH]
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // The leading offset is the weekday of the 1st, whatever day timeMillis falls on.
        calendar[Calendar.DAY_OF_MONTH] = 1
        var dayOfWeek = calendar[Calendar.DAY_OF_WEEK]
        // Converts Calendar's Sunday=1..Saturday=7 into a Monday-first offset, so Monday gives 0,
        // Wednesday 2 and Sunday 6.
        dayOfWeek = if (dayOfWeek == Calendar.SUNDAY) 6 else dayOfWeek - 2

        val calDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH) + dayOfWeek
        // Rounds up to whole weeks: a 31-day month starting on Wednesday gives 33 cells, so 5
        // weeks and 35 items.
        val calWeek = (calDays / 7) + if (calDays % 7 > 0) 1 else 0
        val calItems = calWeek * 7

        clear()
        addAll(createItems(calItems, dayOfWeek))

        // This runs after createItems, so an override that reads previousMonthDays during
        // construction still sees 0.
        calendar.add(Calendar.MONTH, -1)
        previousMonthDays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)

        // Clearing first drops the time of day, so the 1st is taken at midnight. Today's position
        // is its toDays value minus the 1st's, plus the offset, and it may lie outside the item
        // range.
        calendar.clear()
        calendar.set(year, month, 1)
        selectedPosition = selectedDay + dayOfWeek - DateUtils.toDays(calendar.timeInMillis)
    }

    override fun getView(position: Int, cv: View?, parent: ViewGroup): View {
        var convertView = cv
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.calendar_details, null)
        }
        val day = getItem(position)

        // text view showing the day number
        val textView = convertView!!.findViewById<View>(R.id.tvDay) as TextView

        val pDay = day!!.day
        var fontColor = Color.BLACK
        var day2show = 1
        // Negative indices count back from the previous month's end: with a 30-day previous month,
        // index -2 shows 29.
        if (pDay < 0) {
            day2show = pDay + previousMonthDays + 1
            fontColor = Color.GRAY
        } else {
            if (pDay < daysInMonth) {
                day2show = pDay + 1
                // Column 5 (Saturday) turns blue and column 6 (Sunday) red, but only for days of
                // this month.
                if ((position + 2) % 7 == 0) {
                    fontColor = Color.BLUE
                } else if ((position + 1) % 7 == 0) {
                    fontColor = Color.RED
                }
            } else {
                day2show = pDay + 1 - daysInMonth
                fontColor = Color.GRAY
            }
        }

        textView.text = day2show.toString()
        textView.setTextColor(fontColor)

        if (position.toLong() == selectedPosition) {
            textView.setBackgroundResource(R.drawable.calendar_details_background2)
        }

        return convertView
    }

    fun getDayMillis(position: Int): Long {
        var modifier = 0
        val calendar = GregorianCalendar()
        val day = getItem(position)
        var day2show = day!!.day + 1
        var mm = month
        var yy = year
        // Same mapping as getView, plus a month shift of -1 or +1 that wraps the year: index -2 in
        // January becomes 30 December of the previous year.
        if (day2show < 1) {
            day2show += previousMonthDays
            modifier = -1
        } else if (day2show > daysInMonth) {
            day2show -= daysInMonth
            modifier = 1
        }
        mm += modifier
        if (mm < 0) {
            mm = 11
            yy -= 1
        } else if (mm > 11) {
            mm = 0
            yy += 1
        }

        // The calendar starts at the current moment, and set changes only year, month and day, so
        // the result keeps the current time of day.
        calendar.set(yy, mm, day2show)
        return calendar.timeInMillis
    }

    protected open fun createItems(calItems: Int, dayOfWeek: Int): ArrayList<DayItem> {
        val items = ArrayList<DayItem>()
        for (i in 0 until calItems) {
            val item = DayItem()
            item.day = i - dayOfWeek
            items.add(item)
        }
        return items
    }

    open inner class DayItem {
        var day = 0
    }
}
