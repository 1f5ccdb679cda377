package com.alrarel.app.data

/**
 * preview is null when the URL has nothing to show.
 */
data class LinkPreviewData(val preview: LinkPreview? = null)
