/*
 * Carries a slug availability result; available is false by default, with an optional reason.
 */
package com.alrarel.app.data

data class SlugData(
    val available: Boolean = false,
    val slug: String? = null,
    val reason: String? = null,
)
