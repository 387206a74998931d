/*
 * Shows one month as a grid of days inside the CalendarPagerFragment pager. instantiate stores the
 * month's start time in the arguments and sets the parent, onCreate reads the time back, and
 * onCreateView builds the adapter, preferring the parent's createAdapter over a default
 * CalendarGridAdapter. Tapping a cell turns its position into that day's millis for the parent.
 */
package ru.valsavia.mydiary.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.GridView
import androidx.fragment.app.Fragment
import app.calendar.adapters.CalendarGridAdapter
import ru.valsavia.mydiary.R

class MonthGridFragment : Fragment() {

    private var time: Long = 0
    var parent: CalendarPagerFragment? = null
    var adapter: CalendarGridAdapter? = null

    internal lateinit var gridView: GridView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // With no arguments, the time falls back to 1 millisecond since the epoch.
        time = if (arguments == null) 1 else arguments!!.getLong("time")

        retainInstance = true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Made with each view, so a retained page binds to the current activity, not the one
        // before a rotation.
        if (parent != null)
            adapter = parent!!.createAdapter(time)
        else if (activity != null)
            adapter = CalendarGridAdapter(activity!!, time)

        val root = inflater.inflate(R.layout.calendar_grid, container, false)
        gridView = root.findViewById<View>(R.id.gridView) as GridView

        gridView.adapter = adapter
        gridView.onItemClickListener = object : AdapterView.OnItemClickListener {
            override fun onItemClick(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                // Taps are ignored when there is no adapter or no parent to notify, as for a page
                // not made through instantiate.
                if (adapter != null && parent != null)
                    parent!!.notifyTimeChanged(adapter!!.getDayMillis(i))
            }
        }
        return root
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun instantiate(parent: CalendarPagerFragment, time: Long): MonthGridFragment {
            val f = MonthGridFragment()
            f.parent = parent

            val args = Bundle()
            // The Bundle is attached before it is filled. It is the same object, so onCreate still
            // sees the time put afterwards.
            f.arguments = args

            args.putLong("time", time)
            return f
        }
    }

}
