// Stand-in for the ImagePicker library, which no registry reached here serves: only the members
// that MainActivity calls. start opens ImagePickerActivity for the caller's result; there is no
// crop screen.
package com.github.dhaval2404.imagepicker

import android.app.Activity
import android.content.Intent

class ImagePicker {
    companion object {
        fun with(activity: Activity) = Builder(activity)
    }

    class Builder(private val activity: Activity) {
        private var maxSizeKb = 0
        private var maxWidth = 0
        private var maxHeight = 0

        fun crop() = this

        fun compress(maxSizeKb: Int) = apply { this.maxSizeKb = maxSizeKb }

        fun maxResultSize(width: Int, height: Int) = apply {
            maxWidth = width
            maxHeight = height
        }

        fun start(requestCode: Int) {
            val intent = Intent(activity, ImagePickerActivity::class.java)
                .putExtra(ImagePickerActivity.MAX_SIZE_KB, maxSizeKb)
                .putExtra(ImagePickerActivity.MAX_WIDTH, maxWidth)
                .putExtra(ImagePickerActivity.MAX_HEIGHT, maxHeight)
            activity.startActivityForResult(intent, requestCode)
        }
    }
}
