package com.alrarel.app.data

/**
 * A response without "items" gives an empty list, not null.
 */
internal data class JobSuggestWrap(val success: Boolean = false, val items: List<JobHint> = emptyList())
