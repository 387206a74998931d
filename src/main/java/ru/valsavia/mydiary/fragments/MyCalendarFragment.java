package ru.valsavia.mydiary.fragments;

import android.content.Context;

import app.calendar.adapters.CalendarGridAdapter;
import app.calendar.adapters.EventCalendarGridAdapter;
import kotlin.jvm.internal.Intrinsics;

/**
 * Calendar pager page whose grid adapter also shows diary events.
 */
public final class MyCalendarFragment extends CalendarPagerFragment {
    @Override
    public CalendarGridAdapter createAdapter(long calendarInMillis) {
        Context context = this.getContext();
        Intrinsics.checkNotNull(context);
        Intrinsics.checkExpressionValueIsNotNull(context, "context!!");
        return new EventCalendarGridAdapter(context, calendarInMillis);
    }

    /**
     * Only delegates; this fragment holds nothing of its own to release.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void releaseResources() {
    }
}
