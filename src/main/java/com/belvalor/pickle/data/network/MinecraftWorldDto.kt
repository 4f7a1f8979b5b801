/*
 * Holds one Minecraft world record as it comes over the network, read and written through
 * kotlinx.serialization; the timestamps stay as strings here and are not parsed.
 */
package com.belvalor.pickle.data.network

import kotlinx.serialization.Serializable

/**
 * When decoding, properties without defaults are required, so input lacking id, name, hostUserId,
 * hostName, port, createdAt or updatedAt fails. Every other field falls back to its default, for
 * example status becomes preparing and maxPlayers becomes 20.
 */
@Serializable
data class MinecraftWorldDto(
    val id: String,
    val name: String,
    val description: String = "",
    val avatarUri: String? = null,
    val theme: String = "social",
    val worldType: String = "local",
    val version: String = "Bedrock latest",
    val useWorldName: Boolean = false,
    val hostUserId: String,
    val hostName: String,
    val port: Int,
    val status: String = "preparing",
    val hostConnected: Boolean = false,
    val minecraftReady: Boolean = false,
    val guestCount: Int = 0,
    val maxPlayers: Int = 20,
    val createdAt: String,
    val updatedAt: String,
    val lastSeenAt: String? = null,
    val lastMinecraftPacketAt: String? = null,
    val hostConnectedAt: String? = null,
    val passwordProtected: Boolean = false,
    val passwordAccess: Boolean = false,
    val passwordAttemptsLeft: Int = 0,
    val passwordLockedUntil: String? = null,
    val passwordBypass: WorldPasswordBypassDto? = null
)
