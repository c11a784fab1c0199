/*
 * Helpers for images and files: saving a bitmap as a PNG under a fixed folder in external storage,
 * decoding a bitmap from a file, encoding a bitmap to JPEG bytes, and finding a file extension
 * from a content URI's MIME type. I/O errors while saving are logged rather than thrown. A missing
 * file when loading yields null.
 */
package kg.chips.luckychat.helpers

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.util.Log
import android.webkit.MimeTypeMap

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

object FileUtils {

    fun saveImageFile(bmp: Bitmap, name: String?) {
        // The folder path is fixed, and mkdirs creates any missing parent folders.
        val src = File(Environment.getExternalStorageDirectory().absolutePath + "/DevSpeech/Messages/DevSpeechImages/")
        if (!src.exists())
            src.mkdirs()
        val imagePath = File(src, name)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(imagePath)
            // PNG is lossless, so Android ignores the quality value of 85.
            bmp.compress(Bitmap.CompressFormat.PNG, 85, fos)
            fos.flush()
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.e("myimagadmexc", "FileNotFoundException: $e")
        } catch (e: IOException) {
            Log.e("myimagadmexc", "IOException: $e")
        }
    }

    fun loadImageFromStorage(path: String?, name: String?): Bitmap? {
        try {
            val f = File(path, name)
            // use closes the stream even when decoding fails. decodeStream returns null for data
            // it cannot decode.
            return FileInputStream(f).use { BitmapFactory.decodeStream(it) }
        } catch (e: FileNotFoundException) {
            Log.e("myimag", "FileNotFoundExc: $e")
            e.printStackTrace()
        }
        return null
    }

    fun getBytesFromBitmap(bit: Bitmap) : ByteArray {
        val stream = ByteArrayOutputStream()
        // JPEG at quality 100 gives the least lossy, largest output.
        bit.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        return stream.toByteArray()
    }

    fun getFileExtension(context: Context, uri: Uri?): String? {
        val contentResolver: ContentResolver = context.getContentResolver()
        val mime: MimeTypeMap = MimeTypeMap.getSingleton()
        // A null uri throws here because of !!. The result is null when the resolver or
        // MimeTypeMap knows no type or extension.
        return mime.getExtensionFromMimeType(contentResolver.getType(uri!!))
    }
}
