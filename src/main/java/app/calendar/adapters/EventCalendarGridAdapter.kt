/*
 * Extends the month grid so that days holding diary entries get their own background. createItems
 * makes EventDay items, keeps them in a parallel array and posts a LoadEventsTask. The task finds
 * each position's date with getDayMillis and counts that date's page contents in
 * MainActivity.diaryData on a background thread. Its onPostExecute then asks for a redraw, so
 * getView can choose the background from eventCount.
 */
package app.calendar.adapters

import android.content.Context
import android.os.AsyncTask
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.diary.DateUtils
import ru.valsavia.mydiary.R
import ru.valsavia.mydiary.forms.MainActivity
import java.util.ArrayList

/**
 * Calendar grid that marks days having records
 */
class EventCalendarGridAdapter(context: Context, timeMillis: Long) : CalendarGridAdapter(context, timeMillis) {
    /**
     * Runs after the base getView. A day with entries gets background3, and any other day except
     * today's position has its background removed, which also clears one left on a recycled view.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val v = super.getView(position, convertView, parent)
        val textView = v.findViewById<View>(R.id.tvDay) as TextView
        val day = getItem(position) as EventDay?
        if (day!!.eventCount > 0) {
            textView.setBackgroundResource(R.drawable.calendar_details_background3)
        } else if (position.toLong() != selectedPosition) {
            // Today, with no entries, keeps the highlight that the base class set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                @Suppress("DEPRECATION")
                textView.setBackgroundDrawable(null)
            } else {
                textView.background = null
            }
        }
        return v
    }

    override fun createItems(calItems: Int, dayOfWeek: Int): ArrayList<DayItem> {
        val result = ArrayList<DayItem>()
        // The array index matches the adapter position, which LoadEventsTask relies on when it
        // calls getDayMillis(i).
        val events = arrayOfNulls<EventDay>(calItems)
        for (i in 0 until calItems) {
            val item = EventDay()
            item.day = i - dayOfWeek
            result.add(item)
            events[i] = item
        }
        // Posted, so the counts start once the adapter holds its items and previous month length.
        Handler(Looper.getMainLooper()).post { LoadEventsTask().execute(events) }
        return result
    }

    inner class LoadEventsTask : AsyncTask<Array<EventDay?>, Void?, Void?>() {
        /**
         * Runs off the main thread and writes eventCount into the items the adapter holds. The
         * grid shows no marks until onPostExecute asks for a redraw.
         */
        override fun doInBackground(vararg params: Array<EventDay?>): Void? {
            val events = params[0]
            for (i in events.indices) {
                val dayMillis = getDayMillis(i)
                var count = 0
                MainActivity.diaryData.let {
                    // Pages are looked up by the date formatted as yyyyMMdd, so only the day part
                    // of dayMillis matters.
                    val pageDate = DateUtils.formatDate(dayMillis, "yyyyMMdd")
                    val page = it.findPageByDate(pageDate)
                    count = MainActivity.diaryData.countContents(page)
                }
                events[i]!!.eventCount = count
            }
            return null
        }

        override fun onPostExecute(result: Void?) {
            notifyDataSetChanged()
            super.onPostExecute(result)
        }
    }

    inner class EventDay : DayItem() {
        var eventCount = 0
    }
}
