/*
 * Forwards both arguments unchanged to AvatarUrls.resolve.
 */
package com.belvalor.desktop.net.media

import com.belvalor.desktop.net.AvatarUrls

fun avatarUrl(uri: String?, id: String?): String? = AvatarUrls.resolve(uri, id)
