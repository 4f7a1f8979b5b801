/*
 * Pages the main feed into posts. Each loadMore call asks the server for count posts from offset
 * posts.size.
 */
package com.belvalor.desktop.app.feed

import androidx.compose.runtime.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.pickle.data.network.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.*

class FeedController(private val main: MainViewModel, scope: CoroutineScope) {
    var posts by mutableStateOf<List<PostDto>>(emptyList())
        private set
    var hasMore by mutableStateOf(true)
        private set
    // Serializes loadMore, so two calls cannot read the same posts.size and fetch one page twice.
    private val lock = Mutex()

    /** Appends the next [count] posts; a short page ends the feed. */
    suspend fun loadMore(count: Int) = lock.withLock {
        // With count 20, a page of 20 keeps hasMore, a page of 13 clears it, and later calls then
        // do nothing; a failure leaves hasMore set, so a retry is possible.
        if (hasMore) runCatching { requireData(main.container.network().api().feed(posts.size, count)).items }
            .onSuccess { posts = posts + it; hasMore = it.size >= count }
            .onFailure { main.showError(userFacingMessage(it, main.container.language())) }
    }
}
