/*
 * Saves the index of each newly selected pager page to the "currentItem" preference, which
 * MainActivity reads back to reopen that page; scroll callbacks do nothing.
 */
package ru.valsavia.mydiary.forms

import androidx.viewpager.widget.ViewPager

internal class PageSelectionListener : ViewPager.OnPageChangeListener {
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    override fun onPageSelected(position: Int) {
        val nEditor = MainActivity.mPreferences.edit()
        nEditor.putInt("currentItem", position)
        // apply() writes in the background, so selecting pages does not block the UI thread.
        nEditor.apply()
    }

    override fun onPageScrollStateChanged(state: Int) {

    }
}
