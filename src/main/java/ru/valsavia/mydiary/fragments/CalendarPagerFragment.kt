/*
 * Shows a swipeable month calendar in which each ViewPager page is one month, with page index =
 * (year - 1970) * 12 + month. onCreateView wires the pager, the title and the previous/next
 * buttons, then jumps to the month of the "time" argument. Each page is a MonthGridFragment that
 * gets its grid adapter through createAdapter and reports day taps through notifyTimeChanged,
 * which passes them to every registered OnTimeChangedListener.
 */
package ru.valsavia.mydiary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import app.calendar.adapters.CalendarGridAdapter
import app.diary.DateUtils
import ru.valsavia.mydiary.R
import java.util.GregorianCalendar

open class CalendarPagerFragment : Fragment() {

    companion object {
        const val DEFAULT_INDEX = 0
    }

    /**
     * notifyTimeChanged calls these in the order they were added.
     */
    private val listeners = ArrayList<OnTimeChangedListener>()

    lateinit var pager: ViewPager
    lateinit var titleView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keeps this instance, with its listeners, across configuration changes instead of
        // recreating it.
        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.calendar_pager, container, false)

        titleView = root.findViewById(R.id.textCurrentPeriod)

        pager = root.findViewById<View>(R.id.calendar_pager) as ViewPager

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

            override fun onPageSelected(position: Int) {
                // This reverses the page mapping: position 25 gives year 25 / 12 + 1970 = 1972 and
                // month 25 % 12 = 1, which indexes R.array.monts.
                val year = position / 12 + 1970
                val month = position % 12
                titleView.text = String.format("%s %d", resources.getStringArray(R.array.monts)[month], year)
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        })

        pager.adapter = MonthPagerAdapter(childFragmentManager)

        // The "time" argument, in epoch milliseconds, picks the first month shown; with no
        // arguments the current time is used.
        val t = if (arguments == null) System.currentTimeMillis() else arguments!!.getLong("time")
        showMonth(t)

        var v: View? = root.findViewById<View>(R.id.btnPrevMonth) as ImageButton?
        if (v != null) {
            v.setOnClickListener(NavigationClickListener(NavigationClickListener.DIRECTION_BACK, this))
        }

        v = root.findViewById<View>(R.id.btnNextMonth) as ImageButton?
        if (v != null) {
            v.setOnClickListener(NavigationClickListener(NavigationClickListener.DIRECTION_FORWARD, this))
        }

        return root
    }

    // Hook for subclasses, called when the view is destroyed.
    open fun releaseResources() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
        releaseResources()
    }

    fun addListener(listener: OnTimeChangedListener) {
        listeners.add(listener)
    }

    private class NavigationClickListener(private val direction: Int, private val fragment: CalendarPagerFragment) : View.OnClickListener {

        override fun onClick(v: View) {
            when (direction) {
                // Steps one page at a time. ViewPager clamps the index to its page range, so the
                // first and last pages do not wrap.
                DIRECTION_BACK -> fragment.pager.currentItem = fragment.pager.currentItem - 1
                DIRECTION_FORWARD -> fragment.pager.currentItem = fragment.pager.currentItem + 1
                else -> throw NullPointerException()
            }
        }

        companion object {

            val DIRECTION_BACK = 0
            val DIRECTION_FORWARD = 1
        }
    }

    /**
     * Subclasses can override this to supply a different grid. It returns null while the fragment
     * has no activity, and MonthGridFragment then shows its grid with no adapter.
     */
    open fun createAdapter(date: Long): CalendarGridAdapter? {
        return if (activity != null) CalendarGridAdapter(activity!!, date)
        else null
    }

    fun showMonth(date: Long) {
        // The index from DateUtils.monthsSinceEpoch must follow the same month numbering as
        // getItem, or the pager lands on another month.
        pager.currentItem = DateUtils.monthsSinceEpoch(date)
    }

    fun notifyTimeChanged(time: Long) {
        for (l in listeners)
            l.onTimeChanged(time)
    }

    interface OnTimeChangedListener {
        fun onTimeChanged(time: Long)
    }

    private inner class MonthPagerAdapter(fm: FragmentManager?) : FragmentStatePagerAdapter(fm!!) {

        // One page per month, counted from January 1970.
        override fun getCount(): Int {
            // 365000 months is about 30416 years of pages, and FragmentStatePagerAdapter builds
            // fragments only for pages the pager asks for.
            return 365000
        }

        override fun getItem(position: Int): Fragment {
            // Calendar months are zero-based, so position 25 builds 1 February 1972 and passes its
            // millis to the page.
            val date = GregorianCalendar(1970 + position / 12, position % 12, 1)
            return MonthGridFragment.instantiate(this@CalendarPagerFragment, date.timeInMillis)
        }
    }
}
