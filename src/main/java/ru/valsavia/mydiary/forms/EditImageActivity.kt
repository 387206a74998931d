/*
 * Shows the image named by the "file_name" extra, downsampled to fit the screen, and lets the user
 * turn it in 90-degree steps and then either write it back or ask for deletion. OK overwrites the
 * same file with the shown bitmap as JPEG at quality 85 and returns RESULT_OK. Delete only returns
 * RESULT_FIRST_USER, leaving removal to the caller. Both results carry the "item_id" extra given
 * at start.
 */
package ru.valsavia.mydiary.forms

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity

import app.diary.FileUtils

import java.io.File
import java.io.FileOutputStream

import ru.valsavia.mydiary.R

class EditImageActivity : AppCompatActivity() {
	private var itemId = 0
	lateinit var mImageView: ImageView
	lateinit var mFileName: String

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		if (item.itemId == R.id.action_rotate_left) {
			rotateImage(1)
		} else if (item.itemId == R.id.action_rotate_right) {
			rotateImage(-1)
		} else if (item.itemId == R.id.action_ok) {
			try {
				// The file is rewritten from the displayed bitmap, so it keeps the downsampled
				// size and any rotations applied.
				FileOutputStream(File(mFileName)).use { out ->
					(mImageView.drawable as BitmapDrawable).bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out)
					out.flush()
				}
			} catch (e: Exception) {
				e.printStackTrace()
				// Nothing was saved, so the caller is told the edit was canceled.
				setResult(RESULT_CANCELED)
				finish()
				return true
			}
			val intent = Intent()
			intent.putExtra("item_id", itemId)
			setResult(RESULT_OK, intent)
			mImageView.setImageBitmap(null)
			finish()
		} else if (item.itemId == R.id.action_delete) {
			val intent = Intent()
			intent.putExtra("item_id", itemId)
			setResult(RESULT_FIRST_USER, intent)
			finish()
		}
		return super.onOptionsItemSelected(item)
	}

	private fun rotateImage(orientation: Int) {
		val b = (mImageView.drawable as BitmapDrawable).bitmap
		val bitmapWidth = b.width
		val bitmapHeight = b.height
		val matrix = Matrix()
		// Android angles run clockwise, so orientation 1 gives -90 (left) and -1 gives +90
		// (right). createBitmap applies the matrix to produce a new bitmap with width and height
		// swapped.
		matrix.preRotate((-orientation * 90).toFloat(), (bitmapWidth / 2).toFloat(), (bitmapHeight / 2).toFloat())
		mImageView.setImageBitmap(Bitmap.createBitmap(b, 0, 0, bitmapWidth, bitmapHeight, matrix, true))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.image_edit)
		mImageView = findViewById(R.id.imageView)
		val intent = intent
		mFileName = intent.getStringExtra("file_name") ?: ""
		val image = FileUtils.decodeSampledBitmap(baseContext, mFileName, 0, 0)
		mImageView.setImageBitmap(image)
		itemId = intent.getIntExtra("item_id", 0)
		supportActionBar!!.subtitle = resources.getString(R.string.edit_image)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		val inflater = menuInflater
		inflater.inflate(R.menu.edit_image_activity, menu)
		return super.onCreateOptionsMenu(menu)
	}
}
