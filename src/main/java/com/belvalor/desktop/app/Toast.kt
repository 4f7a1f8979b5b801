/*
 * A toast's text with an optional sticker, and a friend's profile paired with a status line.
 */
package com.belvalor.desktop.app

import com.belvalor.pickle.domain.model.UserProfile

data class Toast(val text: String, val stickerEmoji: String? = null)

data class FriendStatus(val profile: UserProfile, val text: String)
