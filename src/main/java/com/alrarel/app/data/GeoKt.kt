package com.alrarel.app.data

/**
 * Request paths are appended as "/api/...", so no trailing slash.
 */
const val GEO_BASE = "https://geo.api.example"
