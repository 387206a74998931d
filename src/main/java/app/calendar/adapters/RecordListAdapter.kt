/*
 * Shows diary entry records in a list, one row per EntryRecord, as styled text, an image or a
 * video thumbnail chosen by the record's type. Decoded bitmaps stay in imageCache, keyed by the
 * record's file path, so scrolling reuses them. evictImage drops one cached entry, and clear drops
 * all of them together with the items. setStyle stores a text size and colors in a Style created
 * on first use and redraws the list, so text rows pick them up.
 */
package app.calendar.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.ThumbnailUtils
import android.provider.MediaStore
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import app.database.PageStore.EntryRecord
import app.diary.FileUtils
import ru.valsavia.mydiary.R
import java.io.File
import java.util.ArrayList
import java.util.HashMap

@Suppress("SpellCheckingInspection")
class RecordListAdapter(context: Context, data: ArrayList<EntryRecord>) : ArrayAdapter<EntryRecord?>(context, 0) {
    /**
     * Maps a record's data path to its decoded bitmap or thumbnail. A null result is stored as
     * well, so containsKey stops a retry until that entry is evicted or the cache is cleared.
     */
    private var imageCache: HashMap<String, Bitmap?>
    /**
     * Null until setStyle is first called; until then, text rows keep the layout's own size and
     * colors.
     */
    private var style: Style? = null

    init {
        addAll(data)
        imageCache = HashMap()
        Log.d(TAG, "create")
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val data = getItem(position)
        var v: View? = convertView
        if (v == null) {
            val inflater = LayoutInflater.from(context)
            @SuppressLint("InflateParams") v = inflater.inflate(R.layout.record_item_1, null)
        }
        val textContent = v!!.findViewById<View>(R.id.textContent) as TextView
        val imageContent = v.findViewById<View>(R.id.imageContent) as ImageView
        val imagePlay = v.findViewById<View>(R.id.imagePlay) as ImageView
        val file = File(data?.data ?: "")

        // record type: 1 text, 2 image, 3 video
        val type = data?.type
        // Each branch sets the visibility of all three views, because a recycled row may last have
        // shown another type. Any other type value leaves the row untouched.
        if (type == 1) {
            textContent.text = data?.data
            style.let {
                if (it != null) {
                    // Size is applied in sp. The row background is cast to GradientDrawable, so
                    // only its fill color changes.
                    textContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.getTextSize().toFloat())
                    textContent.setTextColor(it.getTextColor())
                    (textContent.background as GradientDrawable).setColor(it.getBackgroundColor())
                }
            }
            imageContent.setImageBitmap(null)
            textContent.visibility = View.VISIBLE
            imageContent.visibility = View.GONE
            imagePlay.visibility = View.GONE
        } else if (type == 2 || type == 3) {
            if (file.exists()) {
                textContent.text = null
                val key: String = data?.data ?: ""
                val containsKey = imageCache.containsKey(key)
                // Images are decoded against the list's current size, while video thumbnails are
                // scaled to half of it.
                val width = parent.width
                val height = parent.height
                val bitmap = if (containsKey) {
                    imageCache[key]
                } else {
                    val image =  if (type == 2) {
                        FileUtils.decodeSampledBitmap(context, key, width, height)
                    }  else {
                        ThumbnailUtils.extractThumbnail(ThumbnailUtils.createVideoThumbnail(key, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND), width / 2, height / 2)
                    }
                    imageCache[key] = image
                    image
                }
                imageContent.setImageBitmap(bitmap)
                textContent.visibility = View.GONE
                imageContent.visibility = View.VISIBLE
                // The play overlay marks video rows only.
                imagePlay.visibility = if (type == 2) {
                    View.GONE
                }  else {
                    View.VISIBLE
                }
            } else {
                // A missing file shows its path in red instead of an image.
                textContent.text = String.format("File not found: %s", data?.data)
                imageContent.setImageBitmap(null)
                textContent.setTextColor(Color.RED)
                textContent.visibility = View.VISIBLE
                imageContent.visibility = View.GONE
                imagePlay.visibility = View.GONE
            }
        }
        return v
    }

    /**
     * Call this after a file changes or is removed, so the next getView decodes it again.
     */
    fun evictImage(fileName: String) {
        imageCache.remove(fileName)
    }

    /**
     * Creates Style on first use, then redraws all rows with the new values.
     */
    fun setStyle(textSize: Int, textColor: Int, backgroundColor: Int) {
        style.let {
            if (it == null) {
                style = Style()
            }
            style!!.setTextSize(textSize)
            style!!.setTextColor(textColor)
            style!!.setBackgroundColor(backgroundColor)
            notifyDataSetChanged()
        }
    }

    override fun clear() {
        Log.d(TAG, "clear")
        // The cache is emptied along with the items, so bitmaps of removed records are not kept in
        // it.
        imageCache.clear()
        super.clear()
    }

    /**
     * Plain holder of the values that setStyle passes in: a text size in sp and two color ints.
     */
    inner class Style {
        private var textSize = 0
        private var textColor = 0
        private var backgroundColor = 0

        fun getTextSize(): Int {
            return textSize
        }

        fun setTextSize(textSize: Int) {
            this.textSize = textSize
        }

        fun getTextColor(): Int {
            return textColor
        }

        fun setTextColor(textColor: Int) {
            this.textColor = textColor
        }

        fun getBackgroundColor(): Int {
            return backgroundColor
        }

        fun setBackgroundColor(backgroundColor: Int) {
            this.backgroundColor = backgroundColor
        }
    }

    companion object {
        private const val TAG = "DataListAdapter"
    }
}
