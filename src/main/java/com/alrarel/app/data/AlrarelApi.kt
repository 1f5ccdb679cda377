/*
 * Declares the backend's HTTP endpoints as Retrofit suspend functions, covering auth, credits and
 * store purchases, account and profiles, cards and feed, chat, map, support, notifications, terms,
 * referral and account deletion. Each path is relative, so it resolves against the base URL of the
 * Retrofit instance that creates this interface. Apart from linkPreview, every response is decoded
 * into ApiEnvelope wrapping a typed payload. Request bodies are mostly plain maps, so field names
 * are set at each call site rather than by request classes. Nullable query arguments left null are
 * dropped from the URL, so callers send only the filters they set.
 */
package com.alrarel.app.data

import okhttp3.MultipartBody
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Retrofit builds the implementation at runtime through a proxy. Because every method is suspend
 * and returns a body type, a non-2xx status surfaces as a thrown HttpException and a network
 * failure as an IOException, not as an error value.
 */
interface AlrarelApi {
    /**
     * The auth calls take untyped string maps, so the compiler cannot check key names; a misspelt
     * key only fails at the server.
     */
    @POST("api/auth/otp/send") suspend fun sendOtp(@Body body: Map<String, String>): ApiEnvelope<MessageData>
    @POST("api/auth/otp/verify") suspend fun verifyOtp(@Body body: Map<String, String>): ApiEnvelope<AuthData>
    @POST("api/auth/sso") suspend fun sso(@Body body: Map<String, String>): ApiEnvelope<SsoData>
    @GET("api/auth/me") suspend fun me(): ApiEnvelope<AuthUser>

    @GET("api/credits") suspend fun wallet(): ApiEnvelope<Wallet>
    @GET("api/credits/history") suspend fun creditHistory(): ApiEnvelope<CreditHistoryData>
    /**
     * This call sends no body and returns the updated Wallet, so the caller can replace its
     * balance from the response without calling wallet() again.
     */
    @POST("api/credits/claim") suspend fun claimCredits(): ApiEnvelope<Wallet>
    @GET("api/credits/bazaar/products") suspend fun bazaarProducts(): ApiEnvelope<BazaarProductsData>
    /**
     * The Myket product and verify calls reuse the Bazaar response types, so both stores' JSON
     * must share one shape for these models to decode.
     */
    @GET("api/credits/myket/products") suspend fun myketProducts(): ApiEnvelope<BazaarProductsData>
    @POST("api/credits/bazaar/verify") suspend fun verifyBazaarPurchase(@Body body: Map<String, String>): ApiEnvelope<BazaarVerifyData>
    @POST("api/credits/myket/verify") suspend fun verifyMyketPurchase(@Body body: Map<String, String>): ApiEnvelope<BazaarVerifyData>

    @GET("api/account") suspend fun account(): ApiEnvelope<AccountData>
    @GET("api/verification") suspend fun verification(): ApiEnvelope<VerificationData>

    @GET("api/profiles/card-templates") suspend fun cardTemplates(): ApiEnvelope<CardTemplatesData>

    @GET("api/cards/mine") suspend fun myCards(): ApiEnvelope<MyCardsData>
    @PATCH("api/account") suspend fun updateAccount(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<AccountData>
    @Multipart @POST("api/account/avatar") suspend fun uploadAccountAvatar(@Part file: MultipartBody.Part): ApiEnvelope<AccountData>
    @Multipart @POST("api/verification/upload") suspend fun uploadVerificationDoc(@Part file: MultipartBody.Part): ApiEnvelope<UploadData>
    @Multipart @POST("api/chat/upload") suspend fun uploadChatFile(@Part file: MultipartBody.Part): ApiEnvelope<UploadData>
    @POST("api/profiles/{id}/follow") suspend fun follow(@Path("id") id: Long): ApiEnvelope<BusinessProfile>

    /**
     * Only page is required. Each nullable filter left null is omitted, so feed(1) sends just
     * page=1&per_page=20. The caller encodes modes as a single string and reverse as an Int.
     */
    @GET("api/feed") suspend fun feed(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int = 20,
        @Query("modes") modes: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
        @Query("category_id") categoryId: Long? = null,
        @Query("subcategory_id") subcategoryId: Long? = null,
        @Query("province") province: String? = null,
        @Query("city") city: String? = null,
        @Query("reverse") reverse: Int? = null,
    ): ApiEnvelope<FeedData>

    @GET("api/feed/liked") suspend fun feedLiked(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): ApiEnvelope<FeedData>

    @GET("api/feed/following") suspend fun feedFollowing(
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
    ): ApiEnvelope<FeedData>

    /**
     * Uses the same filter pattern as feed, plus the query text and an optional phone, and returns
     * FeedData, so results share the feed's model.
     */
    @GET("api/search") suspend fun search(
        @Query("q") q: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 20,
        @Query("category_id") categoryId: Long? = null,
        @Query("subcategory_id") subcategoryId: Long? = null,
        @Query("phone") phone: String? = null,
        @Query("modes") modes: String? = null,
        @Query("lat") lat: Double? = null,
        @Query("lon") lon: Double? = null,
        @Query("reverse") reverse: Int? = null,
    ): ApiEnvelope<FeedData>

    @GET("api/categories") suspend fun categories(): ApiEnvelope<List<Category>>
    @GET("api/dashboard") suspend fun dashboard(): ApiEnvelope<DashboardData>

    @GET("api/cards/{id}") suspend fun card(@Path("id") id: Long): ApiEnvelope<Card>
    @GET("api/profiles/{id}") suspend fun profile(@Path("id") id: Long): ApiEnvelope<BusinessProfile>
    /**
     * Returns a ProfileSlugRef rather than a BusinessProfile, so a full profile needs a separate
     * profile(id) call.
     */
    @GET("api/profiles/by-slug/{slug}") suspend fun profileBySlug(@Path("slug") slug: String): ApiEnvelope<ProfileSlugRef>

    /**
     * Followers and following page by offset and limit rather than page numbers. With the default
     * limit of 20, the second batch starts at offset 20 and the third at 40.
     */
    @GET("api/profiles/{id}/followers") suspend fun followers(
        @Path("id") id: Long, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 20,
    ): ApiEnvelope<FollowListData>

    @GET("api/profiles/{id}/following") suspend fun following(
        @Path("id") id: Long, @Query("offset") offset: Int = 0, @Query("limit") limit: Int = 20,
    ): ApiEnvelope<FollowListData>

    @GET("api/profiles/me") suspend fun myProfile(): ApiEnvelope<OwnProfile>
    @PUT("api/profiles/me") suspend fun updateProfile(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<ProfileUpdateData>
    @GET("api/profiles/slug-available") suspend fun slugAvailable(@Query("slug") slug: String): ApiEnvelope<SlugData>

    @POST("api/cards/{id}/like") suspend fun likeCard(@Path("id") id: Long, @Query("type") type: String): ApiEnvelope<LikeResult>
    /**
     * The body map is typed Int, so only whole-number values can be sent for a rating.
     */
    @POST("api/cards/{id}/rate") suspend fun rateCard(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Int>): ApiEnvelope<RateResult>

    @POST("api/cards/{id}/comments") suspend fun commentCard(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<CommentResult>
    @POST("api/profiles/{id}/comments") suspend fun commentProfile(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<CommentResult>

    @GET("api/chat/users") suspend fun chatUsers(@Query("q") q: String): ApiEnvelope<ChatUsersData>
    @POST("api/chat/conversations") suspend fun createConversation(@Body body: Map<String, Long>): ApiEnvelope<CreateConversationData>
    @GET("api/chat/conversations") suspend fun conversations(): ApiEnvelope<ConversationsData>
    /**
     * The no-cache header and the optional "_" query value both keep a cached message list from
     * being reused. A different nonce per call gives a different URL. before_id and after_id page
     * backwards or forwards, and when null they are left out.
     */
    @Headers("Cache-Control: no-cache")
    @GET("api/chat/conversations/{id}/messages")
    suspend fun messages(
        @Path("id") id: Long,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 50,
        @Query("before_id") beforeId: Long? = null,
        @Query("after_id") afterId: Long? = null,
        @Query("window_days") windowDays: Int? = null,
        @Query("_") nonce: Long? = null,
    ): ApiEnvelope<MessagesData>
    @POST("api/chat/conversations/{id}/messages") suspend fun sendMessage(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<ChatMessage>
    @GET("api/chat/conversations/{id}") suspend fun conversation(@Path("id") id: Long): ApiEnvelope<ConversationDetailData>
    @DELETE("api/chat/conversations/{id}") suspend fun deleteConversation(@Path("id") id: Long): ApiEnvelope<MessageData>
    @POST("api/chat/messages/{id}/like") suspend fun likeMessage(@Path("id") id: Long): ApiEnvelope<MessageLikeData>
    @DELETE("api/chat/messages/{id}") suspend fun deleteMessage(@Path("id") id: Long): ApiEnvelope<MessageData>
    /**
     * The default body reports with the reason "spam" when the caller passes no map.
     */
    @POST("api/chat/messages/{id}/report") suspend fun reportMessage(@Path("id") id: Long, @Body body: Map<String, String> = mapOf("reason" to "spam")): ApiEnvelope<MessageData>
    @PATCH("api/chat/messages/{id}") suspend fun editMessage(@Path("id") id: Long, @Body body: Map<String, String>): ApiEnvelope<EditedMessageData>
    /**
     * This result is decoded straight into LinkPreviewData, not ApiEnvelope, so its JSON is read
     * without the envelope wrapper.
     */
    @GET("api/chat/link-preview") suspend fun linkPreview(@Query("url") url: String): LinkPreviewData
    @POST("api/chat/block/{userId}") suspend fun toggleBlock(@Path("userId") userId: Long): ApiEnvelope<BlockData>

    /**
     * All four bounds default to null and are then omitted, while all defaults to 1. Passing null
     * for all drops it from the query, and limit caps the request at 800 unless overridden.
     */
    @GET("api/map/users") suspend fun mapUsers(
        @Query("north") north: Double? = null,
        @Query("south") south: Double? = null,
        @Query("east") east: Double? = null,
        @Query("west") west: Double? = null,
        @Query("limit") limit: Int = 800,
        @Query("all") all: Int? = 1,
    ): ApiEnvelope<MapData>

    @POST("api/cards/{id}/print") suspend fun printCard(@Path("id") id: Long): ApiEnvelope<PrintCardData>
    @POST("api/cards/{id}/feed") suspend fun toggleFeed(@Path("id") id: Long, @Body body: Map<String, @JvmSuppressWildcards Int>): ApiEnvelope<FeedToggleData>
    @DELETE("api/cards/{id}") suspend fun deleteCard(@Path("id") id: Long): ApiEnvelope<DeleteCardData>

    @GET("api/support/tickets") suspend fun tickets(@Query("status") status: String? = null): ApiEnvelope<TicketsData>
    @POST("api/support/tickets") suspend fun createTicket(@Body body: Map<String, String>): ApiEnvelope<TicketCreateData>
    @GET("api/support/tickets/{id}") suspend fun ticket(@Path("id") id: Long): ApiEnvelope<TicketDetailData>
    @POST("api/support/tickets/{id}/replies") suspend fun replyTicket(@Path("id") id: Long, @Body body: Map<String, String>): ApiEnvelope<MessageData>
    @POST("api/support/tickets/{id}/status") suspend fun ticketStatus(@Path("id") id: Long, @Body body: Map<String, String>): ApiEnvelope<MessageData>

    /**
     * Notifications page by offset with 15 per batch. Both mark-read calls also return InboxData,
     * so the inbox can be refreshed from their responses.
     */
    @GET("api/notifications") suspend fun notifications(@Query("offset") offset: Int = 0, @Query("limit") limit: Int = 15): ApiEnvelope<InboxData>
    @POST("api/notifications/read-all") suspend fun markAllNotificationsRead(): ApiEnvelope<InboxData>
    @POST("api/notifications/{id}/read") suspend fun markNotificationRead(@Path("id") id: Long): ApiEnvelope<InboxData>

    @GET("api/terms") suspend fun siteTerms(): ApiEnvelope<SiteTerms>
    @POST("api/terms/accept") suspend fun acceptTerms(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<MessageData>
    @POST("api/verification") suspend fun submitVerification(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<MessageData>
    @POST("api/feedback") suspend fun submitFeedback(@Body body: Map<String, @JvmSuppressWildcards Any?>): ApiEnvelope<MessageData>

    @GET("api/referral") suspend fun referral(): ApiEnvelope<ReferralData>
    @POST("api/referral/claim") suspend fun claimReferral(@Body body: Map<String, String>): ApiEnvelope<MessageData>

    @POST("api/account/delete") suspend fun deleteAccount(@Body body: Map<String, String>): ApiEnvelope<MessageData>
}
