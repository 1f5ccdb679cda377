/*
 * Holds an upload's url, name and size, each of which may be null.
 */
package com.alrarel.app.data

data class UploadData(
    val url: String? = null,
    val name: String? = null,
    val size: Long? = null
)
