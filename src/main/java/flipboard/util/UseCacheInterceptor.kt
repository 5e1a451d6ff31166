package flipboard.util

import okhttp3.CacheControl
import okhttp3.Interceptor
import okhttp3.Response
import java.util.concurrent.TimeUnit

/**
 * Lets downloads live in the disk cache: answers that say nothing about caching are kept for a
 * day, so the same image or file is not fetched again.
 */
class UseCacheInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.header("Cache-Control") != null || !response.isSuccessful) {
            return response
        }
        return response.newBuilder()
                .removeHeader("Pragma")
                .header("Cache-Control", CacheControl.Builder().maxAge(1, TimeUnit.DAYS).build().toString())
                .build()
    }
}
