/*
 * Holds one business profile record that Gson reads from and writes to JSON, covering contact
 * details, map coordinates, social handles, default feed and card settings, and verification
 * state.
 */
package com.alrarel.app.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and keys
 * missing from the JSON keep these defaults. For example, a missing is_verified reads as false and
 * a missing user_id as 0. Annotated properties map snake_case keys such as default_card_id to
 * camelCase names. Unannotated ones, like phone or email, use the property name as the key. As a
 * data class, two instances are equal only when every field matches, and copy() produces edited
 * versions.
 */
data class OwnProfile(
    @SerializedName("user_id") val userId: Long = 0,
    @SerializedName("business_name") val businessName: String? = null,
    @SerializedName("business_description") val businessDescription: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val website: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
    @SerializedName("profile_image") val profileImage: String? = null,
    @SerializedName("social_instagram") val socialInstagram: String? = null,
    @SerializedName("social_telegram") val socialTelegram: String? = null,
    @SerializedName("social_whatsapp") val socialWhatsapp: String? = null,
    @SerializedName("social_eitaa") val socialEitaa: String? = null,
    @SerializedName("social_bale") val socialBale: String? = null,
    @SerializedName("social_rubika") val socialRubika: String? = null,
    @SerializedName("profile_slug") val profileSlug: String? = null,
    @SerializedName("default_feed_enabled") val defaultFeedEnabled: Boolean = false,
    @SerializedName("default_category_id") val defaultCategoryId: Long? = null,
    @SerializedName("default_subcategory_id") val defaultSubcategoryId: Long? = null,
    @SerializedName("job_title") val jobTitle: String? = null,
    @SerializedName("is_verified") val isVerified: Boolean = false,
    @SerializedName("display_name") val displayName: String? = null,
    val username: String? = null,
    @SerializedName("profile_url") val profileUrl: String? = null,
    @SerializedName("default_card_template") val defaultCardTemplate: String? = null,
    @SerializedName("default_card_id") val defaultCardId: Long? = null,
    @SerializedName("default_card_image") val defaultCardImage: String? = null
)
