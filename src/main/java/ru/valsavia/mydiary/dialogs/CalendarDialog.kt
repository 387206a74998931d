/*
 * Shows the month holding the "time" extra (now by default). The first time change the fragment
 * reports is returned as a "time" extra with RESULT_OK, and the dialog closes.
 */
package ru.valsavia.mydiary.dialogs

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import ru.valsavia.mydiary.R
import ru.valsavia.mydiary.fragments.CalendarPagerFragment as CalendarFragment

class CalendarDialog : AppCompatActivity() {

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.calendar_dialog)
		val it = intent
		val defaultTime = it.getLongExtra("time", System.currentTimeMillis())
		val calendarFragment = supportFragmentManager.findFragmentById(R.id.calendar2) as CalendarFragment
		calendarFragment.showMonth(defaultTime)
		calendarFragment.addListener(object : CalendarFragment.OnTimeChangedListener {
			override fun onTimeChanged(time: Long) {
				val intent = Intent()
				intent.putExtra("time", time)
				setResult(RESULT_OK, intent)
				finish()
			}
		})
	}
}
