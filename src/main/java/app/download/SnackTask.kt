package app.download

import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/** The program's shared HTTP client: web clients and file downloads all go through one connection pool. */
object SnackTask {
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    @JvmStatic
    fun httpClient(): OkHttpClient = client
}
