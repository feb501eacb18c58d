package com.bramelor.newlassov2

import android.content.Context
import android.os.Build
import app.config.TlsSocketFactory
import app.glide.f_2
import app.glide.n_2
import f.c.a.u.b.c_2
import f.c.a.v.q.g_2
import f.c.a.x.a
import j.z
import java.io.InputStream
import java.util.concurrent.TimeUnit

class MyAppGlideModule : a() {

    // Client used for image loading below API 21
    private val httpClient: z
        get() {
            val trustAllCerts = TrustAllCertsManager()
            val builder = z.b().a(AuthInterceptor).g(10, TimeUnit.SECONDS).y(10, TimeUnit.SECONDS)
            builder.D(TlsSocketFactory(), trustAllCerts)
            val client = builder.d()
            return client;
        }

    override fun b(context: Context, glide: f_2, registry: n_2) {

        // Only below API 21 are images loaded through this client. Newer versions use the default
        // registration.
        if (Build.VERSION.SDK_INT < 21)
            registry.y(g_2::class.java, InputStream::class.java, c_2.a(this.httpClient))
        else
            super.b(context, glide, registry)
    }
}
