package com.alrarel.app.ui

import java.io.OutputStream

// Writes the given bytes to the stream.
internal class ByteArrayWriter(private val bytes: ByteArray) : (OutputStream) -> Boolean {
    override fun invoke(out: OutputStream): Boolean {
        // Leaves out open; I/O errors throw rather than returning false.
        out.write(bytes)
        return true
    }
}
