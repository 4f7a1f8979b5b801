package com.belvalor.desktop.net

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.pickle.data.network.PickleApi
import com.belvalor.pickle.data.network.apiBaseUrl

/** Turns a profile's avatar uri or id into an address to load the picture from. */
object AvatarUrls {
    private var mediaBaseUrl by mutableStateOf(apiBaseUrl().trimEnd('/'))

    /** Until the server's config answers, avatars come from the API's host. */
    fun init() { mediaBaseUrl = apiBaseUrl().trimEnd('/') }

    suspend fun load(api: PickleApi) {
        NetCache.load(api)?.let { mediaBaseUrl = it.mediaBaseUrl.trimEnd('/') }
    }

    fun resolve(uri: String?, id: String?): String? = when {
        uri != null && "://" in uri -> uri
        id != null -> "$mediaBaseUrl/avatars/$id.png"
        else -> null
    }
}
