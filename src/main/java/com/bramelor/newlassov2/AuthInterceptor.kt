package com.bramelor.newlassov2

import j.e0
import j.w
import java.io.IOException

// Adds the Basic authorization header to every request
object AuthInterceptor : w {
    @Throws(IOException::class)
    override fun a(chain: w.a): e0 {
        // The header value is fixed, and the response is returned unchanged.
        val builder = chain.c().h().a("Authorization","Basic ZGVtbzpkZW1v")
        val autoSignBuilder = builder.b()
        val response = chain.f(autoSignBuilder)
        return response
    }
}
