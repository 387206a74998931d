/*
 * Lets the user choose a page background from a grid and returns its id as the "background_id"
 * extra. The grid adapter loads every stored background when it is built, and onCreate then
 * appends a default element. The menu action opens a picker for any image. The picked content is
 * copied into the directory given by the "path" extra, stored through MainActivity.diaryData and
 * added to the grid.
 */
package ru.valsavia.mydiary.forms

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.GridView
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import app.database.PageStore.Background
import app.diary.FileUtils

import java.io.BufferedInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

import ru.valsavia.mydiary.R

class BackgroundActivity : AppCompatActivity(), AdapterView.OnItemClickListener {

	/**
	 * This field shares its name with the onActivityResult parameter, which is why the check there
	 * reads this.requestCode.
	 */
	private val requestCode = 1
	lateinit var mGridView: GridView
	lateinit var mAdapter: ImageAdapter
	lateinit var mPath: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.background_select)
		mAdapter = ImageAdapter(baseContext)

		// We start off with one default element
		mAdapter.add(Background())
		val intent = intent
		mPath = intent.getStringExtra("path") ?: ""
		mGridView = findViewById<View>(R.id.gridView) as GridView
		mGridView.adapter = mAdapter
		mGridView.onItemClickListener = this
		supportActionBar!!.subtitle = resources.getString(R.string.background_select)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.background_activity, menu)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.action_add_background) {
			val intent = Intent()
			intent.type = "image/*"
			intent.putExtra("return-data", true)
			intent.action = Intent.ACTION_GET_CONTENT
			startActivityForResult(Intent.createChooser(intent, resources.getString(R.string.select_picture)), requestCode)
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
		super.onActivityResult(requestCode, resultCode, data)
		if (requestCode == this.requestCode) {
			if (resultCode == RESULT_OK) {
				val element = Background()
				val uri = data?.data
				// Naming the copy after the current epoch milliseconds keeps the names of picks
				// made at different moments distinct.
				val fileName = String.format("%d.jpg", (System.currentTimeMillis()))
				val imageFile = File(mPath, fileName)
				var inputStream: InputStream? = null
				var outputStream: OutputStream? = null
				try {
					inputStream = contentResolver.openInputStream(uri!!)
					outputStream = FileOutputStream(imageFile)
					val bufferedInputStream = BufferedInputStream(inputStream!!)
					val buffer = ByteArray(8192)
					var count: Int
					// Copies in 8 KB chunks until read returns no more bytes.
					while (bufferedInputStream.read(buffer).also { count = it } > 0) {
						outputStream!!.write(buffer, 0, count)
					}
					outputStream!!.close()
					inputStream!!.close()
					element.name = imageFile.path
					// The background is saved only after the copy completes and its path is
					// recorded. Its time is given in whole seconds since the epoch, cut to an Int.
					MainActivity.diaryData.saveBackground(element, (System.currentTimeMillis() / 1000).toInt())
				} catch (e: IOException) {
					e.printStackTrace()
				} finally {
					inputStream?.close()
					outputStream?.close()
				}
				// A failed copy leaves the element unsaved with no file, so it is not offered.
				if (element.name != null) mAdapter.add(element)
			}
		}
	}

	override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
		val resultIntent = Intent()
		val element = mAdapter.getItem(position)
		resultIntent.putExtra("background_id", element!!.id)
		setResult(RESULT_OK, resultIntent)
		finish()
	}

	inner class ImageAdapter(context: Context) : ArrayAdapter<Background?>(context, 0) {

		override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
			val imageView = if (convertView == null) ImageView(context) else convertView as ImageView
			// Caps each tile at the smaller of the grid width and half the grid height, plus 20
			// px. A 1080x1600 grid gives min(1080, 800) + 20 = 820.
			imageView.maxHeight = (Math.min(parent.width, parent.height shr 1) + 20)
			imageView.adjustViewBounds = true
			imageView.setPadding(8, 8, 8, 8)
			val item = getItem(position)
			var bitmap: Bitmap? = null
			if (item != null) {
				// Predefined backgrounds are asset paths decoded at full size, while the rest are
				// files downsampled to the grid's size. If the grid reports a zero width or
				// height, decodeSampledBitmap falls back to the screen size.
				if (item.isPredefined) {
					val name = item.name ?: ""
					try {
						bitmap = context.assets.open(name).use { isStream -> BitmapFactory.decodeStream(isStream) }
					} catch (ignored: IOException) {
					}
				} else {
					bitmap = FileUtils.decodeSampledBitmap(context, item.name ?: "", parent.width, parent.height)
				}
			}
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap)
			} else {
				// Any item that failed to load, including an asset whose open threw, shows the
				// placeholder instead.
				imageView.setImageResource(R.drawable.noimage)
			}
			return imageView
		}

		init {
			addAll(MainActivity.diaryData.listBackgrounds())
		}
	}
}
