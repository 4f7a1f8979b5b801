/*
 * Keeps a map from title id to names by language code. The map is fetched on a background
 * coroutine and held in Compose state, so composables that show titles redraw once it arrives.
 */
package com.belvalor.pickle.data.achievements

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.belvalor.pickle.data.network.PickleApi
import com.belvalor.pickle.data.network.requireData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Names of achievement titles by id and language, loaded from the server once. */
object TitleCatalog {
    private var names by mutableStateOf<Map<String, Map<String, String>>>(emptyMap())

    fun initialize(api: PickleApi) {
        // Returns early only once names exist; a failed request leaves the map empty, so a later
        // call asks the server again.
        if (names.isNotEmpty()) return
        CoroutineScope(Dispatchers.IO).launch {
            runCatching { requireData(api.titles()) }.onSuccess { list -> names = list.associate { it.id to it.names } }
        }
    }

    /**
     * Falls back to the English name, then to the id itself: for language "de" with only an "en"
     * entry, the English text is returned.
     */
    fun name(id: String, language: String): String = names[id]?.let { it[language] ?: it["en"] } ?: id
}
