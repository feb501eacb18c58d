/*
 * Replaces Glide's URL loader with an OkHttp-backed one only below API 21. That client adds the
 * AuthInterceptor header, uses 10-second connect and read timeouts, and uses a TlsSocketFactory
 * with ValidatingTrustManager. On API 21 and up Glide keeps its default registration.
 */
package com.bramelor.newlassov2

import android.content.Context
import android.os.Build
import app.config.TlsSocketFactory
import com.bumptech.glide.Glide
import com.bumptech.glide.Registry
import com.bumptech.glide.integration.okhttp3.OkHttpUrlLoader
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.module.AppGlideModule
import okhttp3.OkHttpClient
import java.io.InputStream
import java.util.concurrent.TimeUnit

class MyAppGlideModule : AppGlideModule() {

    // Client used for image loading below API 21
    private val httpClient: OkHttpClient
        get() {
            // The getter builds a new client on every read, and registerComponents reads it once.
            val trustManager = ValidatingTrustManager()
            val builder = OkHttpClient.Builder().addInterceptor(AuthInterceptor).connectTimeout(10, TimeUnit.SECONDS).readTimeout(10, TimeUnit.SECONDS)
            builder.sslSocketFactory(TlsSocketFactory(), trustManager)
            return builder.build()
        }

    override fun registerComponents(context: Context, glide: Glide, registry: Registry) {

        if (Build.VERSION.SDK_INT < 21)
            registry.replace(GlideUrl::class.java, InputStream::class.java, OkHttpUrlLoader.Factory(this.httpClient))
        else
            super.registerComponents(context, glide, registry)
    }
}
