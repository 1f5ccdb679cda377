/*
 * Single-flag response telling whether something is blocked, false by default.
 */
package com.alrarel.app.data

data class BlockData(
    val blocked: Boolean = false
)
