package com.alrarel.app.ui

import java.io.OutputStream

import okhttp3.ResponseBody

// Copies the response body into the given stream, closing the body's stream afterwards.
internal class BodyToStreamCopier(private val body: ResponseBody) : (OutputStream) -> Boolean {
    override fun invoke(out: OutputStream): Boolean {
        // Closes only the body stream; out stays open, and I/O errors propagate.
        body.byteStream().use { it.copyTo(out) }
        return true
    }
}
