/*
 * X509 trust manager that puts a validity-period check on the leaf certificate in front of the
 * usual chain checks. Server chains get the leaf date check and then the platform's default trust
 * manager, which is created lazily on the first server check; client chains get only the date
 * check. A failed date check is rethrown as CertificateException with a fixed message, while
 * exceptions from the platform check propagate as thrown.
 */
package com.bramelor.newlassov2

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

internal class ValidatingTrustManager : X509TrustManager {

    // Platform trust manager that verifies server chains against the installed CAs
    private val systemTrustManager: X509TrustManager by lazy {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default CA store.
        factory.init(null as KeyStore?)
        // first() throws if the factory offers no X509TrustManager, which would surface on the
        // first server check.
        factory.trustManagers.filterIsInstance<X509TrustManager>().first()
    }

    /**
     * Only the leaf certificate's validity period is checked. A null chain passes, and an empty
     * array fails on get(0), which surfaces as CertificateException.
     */
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            chain?.get(0)?.checkValidity()
        } catch (e: Exception) {
            // The caught exception is not attached as a cause, so callers see only this message.
            throw CertificateException("Certificate is not valid")
        }
    }

    /**
     * The leaf's date check runs first, then the platform CAs validate the full chain. A null
     * chain skips both checks.
     */
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {
        try {
            chain?.get(0)?.checkValidity()
        } catch (e: Exception) {
            throw CertificateException("Certificate is not valid")
        }
        if (chain != null) {
            systemTrustManager.checkServerTrusted(chain, authType)
        }
    }

    /**
     * No issuers are advertised.
     */
    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return arrayOf()
    }
}
