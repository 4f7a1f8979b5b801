/*
 * Declares the service's HTTP endpoints as Retrofit suspend functions, together with the
 * serializable request and answer types they carry. Every call returns a Retrofit Response, so
 * callers see the status code and body before decoding. Lists are paged in two ways: hashtags and
 * feed take offset and limit and answer a PageDto, while stream events are polled with an after
 * cursor that EventsDto answers with its next value. Sign-in starts with login; an AuthResponse
 * that carries a challenge goes on through TwoFactorApi, which holds the same challenge token.
 */
package com.belvalor.pickle.data.network

import com.belvalor.pickle.domain.model.Hashtag
import com.belvalor.pickle.domain.model.LiveStream
import com.belvalor.pickle.domain.model.LiveStreamRealtimeEvent
import com.belvalor.pickle.domain.model.TwoFactorChallenge
import com.belvalor.pickle.domain.model.UserProfile
import kotlinx.serialization.Serializable
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/** The service's HTTP API; every call answers JSON, errors as [ApiError]. */
interface PickleApi {
    /**
     * The answer is either finished (token and user) or carries a TwoFactorChallenge whose
     * challengeToken the second-factor calls send back.
     */
    @POST("auth/login") suspend fun login(@Body body: LoginRequest): Response<AuthResponse>
    @POST("auth/logout") suspend fun logout(): Response<Unit>
    @GET("me") suspend fun me(): Response<UserProfile>
    @GET("config") suspend fun config(): Response<ClientConfig>
    @GET("titles") suspend fun titles(): Response<List<TitleDto>>

    @GET("wallet") suspend fun wallet(): Response<WalletDto>
    /**
     * Claiming and buying answer the updated WalletDto, so the caller can replace its wallet
     * without another wallet() call.
     */
    @POST("rewards/{id}/claim") suspend fun claimReward(@Path("id") id: String): Response<WalletDto>
    @GET("store") suspend fun store(): Response<List<StoreItemDto>>
    @POST("store/{id}/buy") suspend fun buy(@Path("id") id: String): Response<WalletDto>
    @GET("leaderboard") suspend fun leaderboard(): Response<List<LeaderboardEntryDto>>

    /**
     * Paged by offset and limit: with limit 20, the third page is offset 40. PageDto.total gives
     * the full count.
     */
    @GET("hashtags") suspend fun hashtags(
        @Query("scope") scope: String,
        @Query("sort") sort: String,
        @Query("limit") limit: Int,
        @Query("offset") offset: Int,
    ): Response<PageDto<HashtagDto>>
    @GET("feed") suspend fun feed(
        @Query("offset") offset: Int,
        @Query("limit") limit: Int,
        @Query("tag") tag: String? = null,
        @Query("author") author: String? = null,
    ): Response<PageDto<PostDto>>
    /**
     * Posts, content, streams, communities and reports are keyed by Long ids, while users and
     * chats use String user ids.
     */
    @GET("posts/{id}") suspend fun post(@Path("id") id: Long): Response<PostDto>
    @GET("content/{id}") suspend fun contentItem(@Path("id") id: Long): Response<ContentItemDto>
    @GET("explore") suspend fun explore(@Query("kind") kind: String): Response<List<ContentItemDto>>
    @POST("share-events") suspend fun reportShare(@Body body: ShareEventRequest): Response<Unit>

    @GET("friends") suspend fun friends(): Response<List<UserProfile>>
    @GET("friends/statuses") suspend fun friendStatuses(): Response<List<FriendStatusDto>>
    @GET("users/search") suspend fun searchUsers(@Query("q") query: String): Response<List<UserProfile>>
    @POST("presence") suspend fun presence(@Body body: PresenceRequest): Response<Unit>
    @GET("users/{id}") suspend fun user(@Path("id") userId: String): Response<UserProfile>

    /**
     * Unlike feed, streams takes only a limit and answers a bare list with no offset or total.
     */
    @GET("streams") suspend fun streams(@Query("limit") limit: Int): Response<List<LiveStream>>
    @GET("streams/{id}") suspend fun stream(@Path("id") id: Long): Response<LiveStream>
    @POST("streams") suspend fun startStream(@Body body: StartStreamRequest): Response<LiveStream>
    @POST("streams/{id}/end") suspend fun endStream(@Path("id") id: Long): Response<Unit>
    /**
     * Events come back in order, each decoded by its type field. The answer's next is a Long of
     * the same kind as after, for the next poll.
     */
    @GET("streams/{id}/events") suspend fun streamEvents(
        @Path("id") id: Long,
        @Query("after") after: Long,
    ): Response<EventsDto>
    /**
     * Stream chat uses the same TextRequest body as a direct message, but answers nothing, whereas
     * sendMessage answers the stored MessageDto.
     */
    @POST("streams/{id}/chat") suspend fun sendStreamChat(@Path("id") id: Long, @Body body: TextRequest): Response<Unit>
    /**
     * The only list endpoint whose answer is wrapped, in GiftCatalog, rather than sent as a bare
     * JSON array.
     */
    @GET("gifts") suspend fun gifts(): Response<GiftCatalog>

    @GET("chats") suspend fun chats(): Response<List<ChatDto>>
    /**
     * A chat is addressed by the other user's id, for reading, sending and marking read alike.
     */
    @GET("chats/{userId}/messages") suspend fun chatMessages(@Path("userId") userId: String): Response<List<MessageDto>>
    @POST("chats/{userId}/messages") suspend fun sendMessage(@Path("userId") userId: String, @Body body: TextRequest): Response<MessageDto>
    @POST("chats/{userId}/read") suspend fun markChatRead(@Path("userId") userId: String): Response<Unit>
    @GET("communities") suspend fun communities(): Response<List<CommunityDto>>
    @GET("communities/{id}/messages") suspend fun communityMessages(@Path("id") id: Long): Response<List<MessageDto>>
    @GET("notifications") suspend fun notifications(): Response<List<NotificationDto>>
    @POST("notifications/read") suspend fun markNotificationsRead(): Response<Unit>

    @GET("moderation/reports") suspend fun reports(): Response<List<ReportDto>>
    @POST("moderation/reports/{id}/resolve") suspend fun resolveReport(@Path("id") id: Long): Response<Unit>
    @GET("worlds") suspend fun worlds(): Response<List<MinecraftWorldDto>>
}

/**
 * Every field but error has a default, so a body with only an error string still decodes.
 * TwoFactorApi maps error values such as "wrong_code" or "locked" to results, taking attemptsLeft
 * and retryAfterSeconds from here.
 */
@Serializable data class ApiError(val error: String, val message: String = "", val attemptsLeft: Int? = null, val retryAfterSeconds: Int? = null, val code: String? = null, val target: String? = null)
@Serializable data class LoginRequest(val login: String, val password: String)
/** A completed sign-in carries token and user; one that needs a second factor carries challenge. */
@Serializable data class AuthResponse(val token: String? = null, val user: UserProfile? = null, val challenge: TwoFactorChallenge? = null)
@Serializable data class ClientConfig(val mediaBaseUrl: String)
/**
 * names maps a language code to the title's text, the same shape Gift.names has.
 */
@Serializable data class TitleDto(val id: String, val names: Map<String, String>)
/**
 * A reward counts as open only when claimable is true and claimed is false; claimed is assumed
 * false when the server leaves it out.
 */
@Serializable data class RewardDto(val id: String, val kind: String, val title: String, val coins: Int, val claimable: Boolean, val claimed: Boolean = false)
@Serializable data class WalletDto(val coins: Int, val rewards: List<RewardDto> = emptyList())
@Serializable data class StoreItemDto(val id: String, val name: String, val price: Int, val owned: Boolean = false)
@Serializable data class LeaderboardEntryDto(val rank: Int, val user: UserProfile, val score: Int)
/**
 * When the server omits total, it defaults to the page's own size, e.g. 20 items read as total 20.
 */
@Serializable data class PageDto<T>(val items: List<T>, val total: Int = items.size)
@Serializable data class HashtagDto(val tag: String, val uses: Int, val followerIds: List<String> = emptyList()) {
    /**
     * followed is true only if userId appears in followerIds; an empty or missing list gives
     * false.
     */
    fun toDomain(userId: String) = Hashtag(tag, uses, userId in followerIds)
}
/**
 * createdAt stays the server's string; nothing here parses it.
 */
@Serializable data class PostDto(val id: Long, val authorUserId: String, val authorName: String, val text: String, val imageUrl: String? = null, val tags: List<String> = emptyList(), val likes: Int = 0, val createdAt: String)
@Serializable data class ContentItemDto(val id: Long, val kind: String, val title: String, val description: String = "")
@Serializable data class ShareEventRequest(val targetType: String, val targetId: String, val clientEventId: String)
@Serializable data class PresenceRequest(val online: Boolean)
@Serializable data class FriendStatusDto(val userId: String, val text: String)
@Serializable data class StartStreamRequest(val title: String, val orientation: String = "landscape")
/**
 * Each element of events is decoded polymorphically by the type discriminator declared on
 * LiveStreamRealtimeEvent.
 */
@Serializable data class EventsDto(val events: List<LiveStreamRealtimeEvent>, val next: Long)
@Serializable data class TextRequest(val text: String)
@Serializable data class Gift(val code: String, val names: Map<String, String>, val price: Int) {
    /**
     * The name falls back to English, then to empty. For example, with names {"en": "Rose"} a
     * request for "de" gives "Rose", and with no "en" entry it gives "".
     */
    fun name(language: String): String = names[language] ?: names["en"].orEmpty()
}
@Serializable data class GiftCatalog(val gifts: List<Gift>)
@Serializable data class ChatDto(val userId: String, val title: String, val lastText: String = "", val unread: Int = 0)
@Serializable data class MessageDto(val id: Long, val authorUserId: String, val text: String, val createdAt: String)
@Serializable data class CommunityDto(val id: Long, val name: String, val members: Int = 0)
@Serializable data class NotificationDto(val id: Long, val kind: String, val title: String, val body: String, val read: Boolean = false)
@Serializable data class ReportDto(val id: Long, val targetType: String, val targetId: String, val reason: String, val resolved: Boolean = false)
@Serializable data class WorldPasswordBypassDto(val grantedBy: String, val grantedUntil: String? = null)
