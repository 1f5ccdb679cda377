package com.alrarel.app.ui

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

// Builds the HTTP client used for sharing, with 20 s connect and 40 s read timeouts.
internal object ShareHttpClientProvider : () -> OkHttpClient {
    /**
     * Every call builds a new client; write timeout stays at OkHttp's default.
     */
    override fun invoke(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()
}
