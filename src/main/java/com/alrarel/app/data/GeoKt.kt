package com.alrarel.app.data

/**
 * Request paths are appended as "/api/...", so no trailing slash.
 */
val GEO_BASE: String get() = backendUrl("https://geo.api.example", "/geo")
