package dev.delicate.installer

import java.security.KeyStore
import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * On Windows, trust the operating system's own certificate store in addition
 * to the JVM's.
 */
object WindowsTrust {

    /**
     * A trust context that adds the system's certificates to the default
     * trust rather than replacing it.
     *
     * `null` on anything that is not Windows, or where the system store cannot
     * be read.
     */
    fun sslContext(): SSLContext? {
        if ("win" !in System.getProperty("os.name").lowercase()) return null
        // Any failure leaves the JDK's own trust in place.
        return runCatching {
            // Where this store type is unavailable this throws, and sslContext returns null.
            val roots = KeyStore.getInstance("Windows-ROOT")
            // This store is read from the system, so it takes no stream or password.
            roots.load(null, null)
            // The JVM's store stays primary; the system roots only add to it.
            context(trustManager(null), trustManager(roots))
        }.getOrNull()
    }

    /** The first X509 trust manager for the store. `null` is the JVM's own store. */
    fun trustManager(store: KeyStore?): X509TrustManager =
        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).let {
            // A null store selects the JVM's default trust material.
            it.init(store)
            // Throws if the factory yields no X509 manager; within sslContext that also becomes
            // null.
            it.trustManagers.filterIsInstance<X509TrustManager>().first()
        }

    /** A context trusting whatever either would trust on its own. */
    fun context(primary: X509TrustManager, fallback: X509TrustManager): SSLContext =
        SSLContext.getInstance("TLS").apply { init(null, arrayOf(either(primary, fallback)), null) }

    /**
     * A trust manager that passes a server if either named manager does.
     *
     * The primary is consulted first; the fallback is only ever an addition:
     * a server trusted by neither is still refused. Clients are checked by the
     * primary alone.
     */
    fun either(primary: X509TrustManager, fallback: X509TrustManager): X509TrustManager =
        object : X509TrustManager {

            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
                primary.checkClientTrusted(chain, authType)
            }

            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                // Only a CertificateException falls through to the fallback; any other exception
                // from the primary propagates unchanged.
                try {
                    primary.checkServerTrusted(chain, authType)
                } catch (denied: CertificateException) {
                    try {
                        fallback.checkServerTrusted(chain, authType)
                    } catch (also: CertificateException) {
                        // Report the primary's failure, with the fallback's attached.
                        denied.addSuppressed(also)
                        throw denied
                    }
                }
            }

            // The combined list may name an issuer twice when both stores hold it.
            override fun getAcceptedIssuers(): Array<X509Certificate> =
                primary.acceptedIssuers + fallback.acceptedIssuers
        }
}
