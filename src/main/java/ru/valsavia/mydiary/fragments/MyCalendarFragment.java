/*
 * Supplies the calendar pager with an event-aware grid adapter for each given time in
 * milliseconds; it holds no resources, so releasing does nothing.
 */
package ru.valsavia.mydiary.fragments;

import app.calendar.adapters.CalendarGridAdapter;
import app.calendar.adapters.EventCalendarGridAdapter;
import java.util.Objects;

public final class MyCalendarFragment extends CalendarPagerFragment {
    @Override
    public CalendarGridAdapter createAdapter(long calendarInMillis) {
        // Fails fast with a NullPointerException when the fragment is not attached to a context.
        return new EventCalendarGridAdapter(Objects.requireNonNull(this.getContext()), calendarInMillis);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void releaseResources() {
    }
}
