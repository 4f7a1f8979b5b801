/*
 * Holds the signed-in user's own posts and the last error from loading them or the profile. load
 * fetches the first 50 posts by userId(), and start loops in the scope until it is cancelled,
 * refreshing the profile once a minute.
 */
package com.belvalor.desktop.app

import androidx.compose.runtime.*
import com.belvalor.pickle.data.network.*
import com.belvalor.pickle.domain.model.UserProfile
import com.belvalor.pickle.domain.model.withSafeCollections
import kotlinx.coroutines.*

/** The user's own posts; start() refreshes the profile every minute. */
class TimelineController(
    private val network: Network,
    private val scope: CoroutineScope,
    private val userId: () -> String,
    private val setProfile: (UserProfile) -> Unit,
    private val language: () -> String,
) {
    var posts by mutableStateOf<List<PostDto>>(emptyList())
        private set
    var error by mutableStateOf<String?>(null)
        private set

    fun start() {
        scope.launch {
            while (true) {
                // The wait comes first, so the first refresh is a minute after start.
                delay(60_000)
                call { setProfile(requireData(network.api().me()).withSafeCollections()) }
            }
        }
    }

    fun load() {
        scope.launch { call { posts = requireData(network.api().feed(0, 50, author = userId())).items } }
    }

    private suspend fun call(block: suspend () -> Unit) {
        // A success clears an earlier error, so error always reflects the latest call.
        runCatching { block() }.onSuccess { error = null }.onFailure { error = userFacingMessage(it, language()) }
    }
}
