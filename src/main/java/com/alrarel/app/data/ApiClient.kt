/*
 * Builds the Retrofit API client on top of a shared Session. Requests pass through three
 * interceptors in the order they are added: first an offline check, then the bearer token, then
 * no-cache headers for message paths. Responses are parsed by a Gson instance that accepts loose
 * boolean and long encodings.
 */
package com.alrarel.app.data

import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {
    fun create(session: Session): AlrarelApi {
        val authInterceptor = Interceptor { chain ->
            val request = chain.request().newBuilder().apply {
                // The token is read on each request, so a login or logout is picked up by a client
                // that already exists; with no token, the header is left out.
                session.token?.let { header("Authorization", "Bearer $it") }
            }.build()
            chain.proceed(request)
        }
        // Added first, so no request leaves the device while Network reports it offline.
        val offlineGuard = Interceptor { chain ->
            if (!Network.isOnline()) throw OfflineException()
            chain.proceed(chain.request())
        }
        val noCacheInterceptor = Interceptor { chain ->
            val request = chain.request()
            // A substring match on the path, so any path that contains /messages also gets these
            // headers.
            val live = if (request.url.encodedPath.contains("/messages")) {
                request.newBuilder()
                    .header("Cache-Control", "no-cache")
                    .header("Pragma", "no-cache")
                    .build()
            } else request
            chain.proceed(live)
        }
        val client = OkHttpClient.Builder()
            .addInterceptor(offlineGuard)
            .addInterceptor(authInterceptor)
            .addInterceptor(noCacheInterceptor)
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build()
        // The server may send booleans as numbers or strings.
        val booleanAdapter = JsonDeserializer<Boolean> { json, _, _ ->
            if (json == null || json.isJsonNull || !json.isJsonPrimitive) false else {
                val primitive = json.asJsonPrimitive
                when {
                    primitive.isBoolean -> primitive.asBoolean
                    // Any non-zero number is true, for example 2 becomes true.
                    primitive.isNumber -> primitive.asInt != 0
                    else -> primitive.asString.equals("true", ignoreCase = true) || primitive.asString == "1"
                }
            }
        }
        // The server may send longs as strings; unparsable values become 0.
        val longAdapter = JsonDeserializer<Long> { json, _, _ ->
            if (json == null || json.isJsonNull || !json.isJsonPrimitive) 0L else {
                val primitive = json.asJsonPrimitive
                when {
                    primitive.isNumber -> primitive.asLong
                    else -> primitive.asString.toLongOrNull() ?: 0L
                }
            }
        }
        val gson = GsonBuilder()
            .registerTypeAdapter(Boolean::class.javaPrimitiveType, booleanAdapter)
            .registerTypeAdapter(Boolean::class.javaObjectType, booleanAdapter)
            .registerTypeAdapter(Long::class.javaPrimitiveType, longAdapter)
            .registerTypeAdapter(Long::class.javaObjectType, longAdapter)
            .create()
        return Retrofit.Builder()
            .baseUrl(API_BASE)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()
            .create(AlrarelApi::class.java)
    }
}
