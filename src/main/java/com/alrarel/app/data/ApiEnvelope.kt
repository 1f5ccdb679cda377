/*
 * Wraps a payload with the server's success flag; data holds the typed result.
 */
package com.alrarel.app.data

data class ApiEnvelope<T>(val success: Boolean, val data: T)
