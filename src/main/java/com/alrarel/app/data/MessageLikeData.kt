/*
 * Holds a liked state and like count, defaulting to false and 0.
 */
package com.alrarel.app.data

data class MessageLikeData(val liked: Boolean = false, val likes: Int = 0)
