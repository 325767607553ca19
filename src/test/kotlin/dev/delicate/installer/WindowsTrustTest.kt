package dev.delicate.installer

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager
import kotlin.test.Test
import kotlin.test.assertFailsWith
import kotlin.test.assertSame

class WindowsTrustTest {
    /** Trusts every server, or none, refusing with its own exception. */
    private class Manager(val refusal: CertificateException?) : X509TrustManager {
        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) = Unit
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            refusal?.let { throw it }
        }
        override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
    }

    @Test
    fun `either passes what either trusts and refuses with the primary's exception what neither does`() {
        val primaryRefusal = CertificateException("primary")
        val fallbackRefusal = CertificateException("fallback")
        val chain = emptyArray<X509Certificate>()

        WindowsTrust.either(Manager(null), Manager(fallbackRefusal)).checkServerTrusted(chain, "RSA")
        WindowsTrust.either(Manager(primaryRefusal), Manager(null)).checkServerTrusted(chain, "RSA")
        val refused = assertFailsWith<CertificateException> {
            WindowsTrust.either(Manager(primaryRefusal), Manager(fallbackRefusal)).checkServerTrusted(chain, "RSA")
        }

        assertSame(primaryRefusal, refused)
        assertSame(fallbackRefusal, refused.suppressed.single())
    }
}
