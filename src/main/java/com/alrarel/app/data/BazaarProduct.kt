/*
 * One product entry: sku, credit count, optional title and image, a price in toman and a vip flag.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

data class BazaarProduct(
    val sku: String = "",
    val credits: Int = 0,
    val title: String? = null,
    @SerializedName("price_toman") val priceToman: Long = 0,
    val vip: Boolean = false,
    val image: String? = null
)
