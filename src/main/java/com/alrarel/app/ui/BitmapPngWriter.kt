package com.alrarel.app.ui

import android.graphics.Bitmap

import java.io.OutputStream

// Writes the bitmap to the stream as a full-quality PNG.
internal class BitmapPngWriter(private val bitmap: Bitmap) : (OutputStream) -> Boolean {
    override fun invoke(out: OutputStream): Boolean {
        // PNG is lossless, so quality 100 is ignored; false means compression failed.
        return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
    }
}
