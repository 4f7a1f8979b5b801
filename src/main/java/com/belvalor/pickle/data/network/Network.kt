package com.belvalor.pickle.data.network

import java.io.IOException
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/** The JSON settings that client and stand-in server share. */
val ApiJson = Json { ignoreUnknownKeys = true; encodeDefaults = true; explicitNulls = false }

/**
 * The service's base URL: the `pickle.api` system property, else the `PICKLE_API` environment
 * variable, else the stand-in server on this machine.
 */
fun apiBaseUrl(): String =
    (System.getProperty("pickle.api") ?: System.getenv("PICKLE_API") ?: "http://127.0.0.1:8787/")
        .let { if (it.endsWith("/")) it else "$it/" }

/** The OkHttp client and the API over it; [token] is sent as a bearer token on every call. */
class Network(val baseUrl: String = apiBaseUrl(), private val token: () -> String?) {
    private val client: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(Interceptor { chain ->
            val t = token()
            chain.proceed(
                if (t == null) chain.request()
                else chain.request().newBuilder().header("Authorization", "Bearer $t").build(),
            )
        })
        .build()
    private val api: PickleApi = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(ApiJson.asConverterFactory("application/json".toMediaType()))
        .build()
        .create(PickleApi::class.java)

    fun api(): PickleApi = api
    fun client(): OkHttpClient = client
}

/** A non-2xx answer; [error] is the server's error body when it sent one. */
class ApiException(val status: Int, val error: ApiError?) :
    IOException(error?.message?.ifBlank { null } ?: error?.error ?: "HTTP $status")

fun parseError(status: Int, body: String?): ApiException =
    ApiException(status, body?.let { runCatching { ApiJson.decodeFromString(ApiError.serializer(), it) }.getOrNull() })

/** The body of a successful answer; anything else throws [ApiException]. */
fun <T> requireData(response: Response<T>): T {
    val body = response.body()
    if (response.isSuccessful && body != null) return body
    throw parseError(response.code(), response.errorBody()?.string())
}

/** A short text for a failed call, in [language] ("ru", "en" or "de"). */
fun userFacingMessage(error: Throwable, language: String): String = when {
    error is ApiException && !error.error?.message.isNullOrBlank() -> error.error!!.message
    error is ApiException -> when (language) {
        "ru" -> "Ошибка сервера (${error.status})"
        "de" -> "Serverfehler (${error.status})"
        else -> "Server error (${error.status})"
    }
    else -> when (language) {
        "ru" -> "Нет связи с сервером"
        "de" -> "Keine Verbindung zum Server"
        else -> "No connection to the server"
    }
}
