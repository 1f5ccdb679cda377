package com.alrarel.app.data

/**
 * Private to this file. A response without "items" gives an empty list, not null.
 */
private data class JobSuggestWrap(val success: Boolean = false, val items: List<JobHint> = emptyList())
