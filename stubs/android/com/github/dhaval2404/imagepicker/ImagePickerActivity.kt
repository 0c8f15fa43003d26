// Part of the ImagePicker stand-in (see ImagePicker.kt): asks the system for an image, writes it,
// scaled down to the max size, as a JPEG into the app's external files DCIM folder, and returns
// RESULT_OK with the file:// Uri of that file.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import java.io.ByteArrayOutputStream
import java.io.File

class ImagePickerActivity : Activity() {
    companion object {
        const val MAX_SIZE_KB = "max_size_kb"
        const val MAX_WIDTH = "max_width"
        const val MAX_HEIGHT = "max_height"
        private const val PICK = 1
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val picked = data?.data
        val bitmap = if (resultCode == RESULT_OK && picked != null) {
            contentResolver.openInputStream(picked)?.use { BitmapFactory.decodeStream(it) }
        } else null
        if (bitmap == null) {
            setResult(RESULT_CANCELED)
        } else {
            val file = File(getExternalFilesDir(Environment.DIRECTORY_DCIM), "IMG_${System.currentTimeMillis()}.jpg")
            file.parentFile!!.mkdirs()
            file.writeBytes(jpeg(scaled(bitmap)))
            setResult(RESULT_OK, Intent().setData(Uri.fromFile(file)))
        }
        finish()
    }

    private fun scaled(bitmap: Bitmap): Bitmap {
        val maxWidth = intent.getIntExtra(MAX_WIDTH, 0)
        val maxHeight = intent.getIntExtra(MAX_HEIGHT, 0)
        var scale = 1f
        if (maxWidth > 0 && bitmap.width > maxWidth) scale = maxWidth.toFloat() / bitmap.width
        if (maxHeight > 0 && bitmap.height * scale > maxHeight) scale = maxHeight.toFloat() / bitmap.height
        if (scale == 1f) return bitmap
        val width = maxOf(1, (bitmap.width * scale).toInt())
        val height = maxOf(1, (bitmap.height * scale).toInt())
        return Bitmap.createScaledBitmap(bitmap, width, height, true)
    }

    /** JPEG bytes, at lower quality until they fit the max size in KB (0: no limit). */
    private fun jpeg(bitmap: Bitmap): ByteArray {
        val maxBytes = intent.getIntExtra(MAX_SIZE_KB, 0) * 1024
        var quality = 90
        while (true) {
            val out = ByteArrayOutputStream()
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)
            if (maxBytes == 0 || out.size() <= maxBytes || quality <= 10) return out.toByteArray()
            quality -= 10
        }
    }
}
