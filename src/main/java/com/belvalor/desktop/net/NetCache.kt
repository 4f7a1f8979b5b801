package com.belvalor.desktop.net

import com.belvalor.pickle.data.network.ClientConfig
import com.belvalor.pickle.data.network.PickleApi
import com.belvalor.pickle.data.network.requireData
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** The server's [ClientConfig], fetched once and kept for the session. */
object NetCache {
    private val lock = Mutex()
    private var config: ClientConfig? = null

    /** A new session asks the server again. */
    fun init() { config = null }

    /** The kept config, fetched on first use; null while the server can't be reached. */
    suspend fun load(api: PickleApi): ClientConfig? = lock.withLock {
        config ?: runCatching { requireData(api.config()) }.getOrNull()?.also { config = it }
    }
}
