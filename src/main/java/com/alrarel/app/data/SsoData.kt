/*
 * Holds an optional URL and ticket pair, both null by default.
 */
package com.alrarel.app.data

data class SsoData(val url: String? = null, val ticket: String? = null)
