/*
 * Helpers for file and image work: decoding a bitmap downsampled by a power of two to fit a target
 * size or the screen, copying and renaming files, hashing a file or string to uppercase MD5 hex,
 * and reading a raw resource as newline-terminated text. The methods keep no state, so they can be
 * called in any order. Copying and renaming do nothing, with no error, when the source is missing.
 */
package app.diary

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.view.WindowManager

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.math.BigInteger
import java.nio.channels.FileChannel
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object FileUtils {

    @JvmStatic
    fun decodeSampledBitmap(context: Context, fileName: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        // With inJustDecodeBounds set, the first decode allocates no pixels and only fills
        // outWidth and outHeight. If the file can't be decoded these are -1, so the loop below
        // never runs and the sample size stays 1.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(fileName, options)
        val imageWidth = options.outWidth
        val imageHeight = options.outHeight

        // Calculate inSampleSize
        var rW = reqWidth
        var rH = reqHeight
        // A zero in either requested dimension replaces both with the display size, so callers can
        // pass 0, 0 to fit the screen.
        if (rW == 0 || rH == 0) {
            val displayMetrics = DisplayMetrics()
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            wm.defaultDisplay.getMetrics(displayMetrics)
            rW = displayMetrics.widthPixels
            rH = displayMetrics.heightPixels
        }
        var inSampleSize = 1
        // Doubles the sample size until the target, scaled up by it, covers both sides of the
        // image. For example, a 4000x3000 image with a 1080x1920 target goes 1, 2, 4 and decodes
        // at about 1000x750.
        while (rW * inSampleSize < imageWidth || rH * inSampleSize < imageHeight) {
            inSampleSize = inSampleSize shl 1
        }

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        options.inSampleSize = inSampleSize
        options.inPurgeable = true
        return BitmapFactory.decodeFile(fileName, options)
    }

    @JvmStatic
    @Throws(IOException::class)
    fun copyFile(sourceFile: File, destFile: File) {
        // When the source exists, FileOutputStream truncates any existing destination before the
        // channel transfer, and use closes both channels even if the transfer throws.
        if (!sourceFile.exists()) {
            return
        }
        FileInputStream(sourceFile).channel.use { source: FileChannel ->
            FileOutputStream(destFile).channel.use { destination: FileChannel ->
                destination.transferFrom(source, 0, source.size())
            }
        }
    }

    @JvmStatic
    fun fileMd5(file: File): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            val buffer = ByteArray(1024)
            var len: Int
            // When the file is missing, no bytes are fed to the digest, so the result is the MD5
            // of empty input rather than an error.
            if (file.exists()) {
                FileInputStream(file).use { fis -> while (fis.read(buffer).also { len = it } > 0) {
                    digest.update(buffer, 0, len)
                }
                }
            }
            // BigInteger with signum 1 treats the digest as non-negative, and %032X pads it with
            // leading zeros to 32 uppercase hex digits.
            return String.format("%032X", BigInteger(1, digest.digest()))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    fun md5(input: String): String {
        try {
            val digest = MessageDigest.getInstance("MD5")
            return String.format("%032X", BigInteger(1, digest.digest(input.toByteArray())))
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }
        return ""
    }

    @JvmStatic
    @Throws(Exception::class)
    fun renameFile(sourceFile: File, destFile: File) {
        if (!sourceFile.exists()) {
            return
        }
        // renameTo reports failure by returning false, which is turned into an exception here.
        if (!sourceFile.renameTo(destFile)) {
            throw Exception("Couldn't rename file to " + destFile.absolutePath)
        }
    }

    @JvmStatic
    fun readRawResource(context: Context, resourceId: Int): String {
        val body = StringBuilder()
        try {
            val inputStream = context.resources.openRawResource(resourceId)
            val inputStreamReader = InputStreamReader(inputStream)
            BufferedReader(inputStreamReader).use { bufferedReader ->
                var nextLine: String?
                while (bufferedReader.readLine().also { nextLine = it } != null) {
                    body.append(nextLine)
                    body.append('\n')
                }
            }
        } catch (e: IOException) {
            throw RuntimeException(
                "Could not open resource: $resourceId", e)
        } catch (nfe: Resources.NotFoundException) {
            throw RuntimeException("Resource not found: "
                    + resourceId, nfe)
        }
        return body.toString()
    }
}
