/*
 * Purchase verification result: message, granted amount, an already flag and a credit count.
 */
package com.alrarel.app.data

data class BazaarVerifyData(
    val message: String? = null,
    val granted: Int = 0,
    val already: Boolean = false,
    val credits: Int = 0
)
