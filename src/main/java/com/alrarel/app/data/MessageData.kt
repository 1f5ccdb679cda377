/*
 * Holds a server message and a need_name flag, both optional.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class MessageData(val message: String? = null, @SerializedName("need_name") val needName: Boolean? = null)
