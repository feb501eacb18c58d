/*
 * Rebuilds each outgoing OkHttp request with a fixed Basic Authorization header appended by
 * addHeader, then hands the new request to the rest of the chain.
 */
package com.bramelor.newlassov2

import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

// Adds the Basic authorization header to every request
object AuthInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder().addHeader("Authorization","Basic ZGVtbzpkZW1v")
        val request = builder.build()
        return chain.proceed(request)
    }
}
