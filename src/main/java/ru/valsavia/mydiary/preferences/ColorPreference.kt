/*
 * Lets the user pick one of twelve fixed colors from a single-choice dialog and stores it as an
 * int under the preference's key in SharedPreferences. onPrepareDialogBuilder preselects the
 * stored color and gives ColorAdapter to the dialog, with this object as the click listener.
 * onClick saves the chosen row and closes the dialog.
 */
package ru.valsavia.mydiary.preferences

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.preference.DialogPreference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckedTextView

class ColorPreference(context: Context, attrs: AttributeSet) : DialogPreference(context, attrs), DialogInterface.OnClickListener {

    private val colors = intArrayOf(Color.BLACK, Color.BLUE, Color.CYAN, Color.DKGRAY, Color.GRAY, Color.GREEN, Color.LTGRAY, Color.MAGENTA, Color.RED, Color.TRANSPARENT, Color.WHITE, Color.YELLOW)

    inner class ColorAdapter : BaseAdapter() {

        override fun getCount(): Int {
            return colors.size
        }

        override fun getItem(position: Int): Any {
            return colors[position]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        // Reuses a recycled row when one is given. Each row shows its color as the background of
        // the platform single-choice item.
        override fun getView(position: Int, v: View?, parent: ViewGroup): View? {
            var v = v
            if (v == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                v = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false)
            }
            if (v != null) {
                val tv = v.findViewById<View>(android.R.id.text1) as CheckedTextView
                tv.setBackgroundColor(colors[position])
            }
            return v
        }

    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only row clicks are saved, because dialog button clicks arrive with negative which
        // values.
        if (which >= 0 && which < colors.size) {
            val editor = sharedPreferences.edit()
            editor.putInt(key, colors[which])
            editor.commit()
            dialog.dismiss()
        }
    }

    override fun onPrepareDialogBuilder(builder: AlertDialog.Builder) {
        super.onPrepareDialogBuilder(builder)
        // An unset key reads as Color.TRANSPARENT, which matches index 9. A stored color that is
        // not in the list leaves the index at 0, preselecting black.
        val color = sharedPreferences.getInt(key, Color.TRANSPARENT)
        var index = 0

        for (i in colors.indices) {
            if (colors[i] == color) {
                index = i
                break
            }
        }

        builder.setSingleChoiceItems(ColorAdapter(), index, this)
        // Removes the positive button, so a row click alone commits the choice.
        builder.setPositiveButton(null, null)
    }
}
