package com.belvalor.pickle.domain.model

import kotlinx.serialization.Serializable

@Serializable
data class UserProfile(
    val userId: String,
    val username: String,
    val displayName: String = "",
    val email: String? = null,
    val avatarUri: String? = null,
    val avatarId: String? = null,
    /** "user", "moderator" or "admin". */
    val role: String = "user",
    val isOnline: Boolean = false,
    val level: Int = 1,
    val levelXp: Int = 0,
    val levelXpForNext: Int = 0,
    val bio: String = "",
    /** Achievement title ids, named by TitleCatalog; the server may leave the list out. */
    val titles: List<String>? = null,
)

/** The server may send null lists; the client keeps empty ones instead. */
fun UserProfile.withSafeCollections(): UserProfile = copy(titles = titles ?: emptyList())
