package ru.valsavia.mydiary.preferences

import android.content.Context
import android.graphics.drawable.Drawable
import android.preference.Preference
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import ru.valsavia.mydiary.R
import ru.valsavia.mydiary.forms.MainActivity
import java.io.IOException

class DefaultBackgroundPreference(context: Context, attrs: AttributeSet) : Preference(context, attrs, 0) {

    /**
     * Changing the background id reloads the preview, but only once the image view exists.
     */
    var backgroundId: Long = 0
        set(value) {
            field = value
            if (imageView != null)
                updateImage()
        }

    private var imageView: ImageView? = null

    init {

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.background_preference, null, false)
        imageView = view.findViewById<View>(R.id.backgroundView) as ImageView
        updateImage()
        // The row on screen shows the same layout as its widget, beside its title, bound in onBindView.
        widgetLayoutResource = R.layout.background_preference
    }

    override fun onBindView(view: View) {
        super.onBindView(view)
        // The preview goes to the image view that is shown.
        imageView = view.findViewById<View>(R.id.backgroundView) as ImageView
        updateImage()
    }

    fun updateImage() {
        // Does nothing until the image view has been created.
        if (imageView == null) return
        val bg = MainActivity.diaryData.loadBackground(backgroundId)
        var value: Drawable? = null
        try {
            if (bg != null) {
                // Predefined backgrounds are bundled as assets, others are files on disk
                value = if (bg.isPredefined) context.assets.open(bg.name!!).use { Drawable.createFromStream(it, null) }
                else Drawable.createFromPath(bg.name)
            }
            // A background that is missing or cannot be decoded shows R.drawable.noimage instead.
            if (value != null) imageView!!.setImageDrawable(value)
            else
                imageView!!.setImageResource(R.drawable.noimage)
        } catch (e: IOException) {
            // If an asset cannot be opened, the current image is left unchanged.
            e.printStackTrace()
        }
    }
}
