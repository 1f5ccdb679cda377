/*
 * Product list response pairing an optional payload string with a nullable product list.
 */
package com.alrarel.app.data

data class BazaarProductsData(
    val payload: String? = null,
    val products: List<BazaarProduct>? = null
)
