/*
 * Checks that SubscriptionParser.parse accepts a subscription body as plain text lines or as
 * Base64 of the same text, keeps only the lines it reads as server links, and refuses a body that
 * is neither with IllegalArgumentException.
 */
package site.fendetro.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import site.fendetro.data.model.ServerProtocol

@RunWith(RobolectricTestRunner::class)
class SubscriptionParserTest {

    @Test
    fun plainAndBase64BodiesGiveTheSameServers() {
        // The comment line and the plain text line are dropped, so exactly two servers come out,
        // in input order.
        val links = """
            vless://11111111-2222-3333-4444-555555555555@vless.example:443?security=reality&pbk=abc&sni=www.example.com&type=tcp#NL%20Amsterdam
            ss://YWVzLTI1Ni1nY206c2VjcmV0@ss.example:8388#DE%20Frankfurt
            # a comment
            not a link
        """.trimIndent()
        val plain = SubscriptionParser.parse(links.toByteArray())
        val encoded = SubscriptionParser.parse(
            android.util.Base64.encode(links.toByteArray(), android.util.Base64.NO_WRAP),
        )
        assertEquals(listOf(ServerProtocol.VLESS, ServerProtocol.SHADOWSOCKS), plain.map { it.protocol })
        // NO_WRAP makes the Base64 one unbroken line; decoding it must give a list equal to the
        // plain parse, host and port included.
        assertEquals(plain, encoded)
        assertEquals("vless.example", plain[0].host)
        assertEquals(8388, plain[1].port)
    }

    @Test(expected = IllegalArgumentException::class)
    fun bodyThatIsNeitherLinksNorBase64IsRefused() {
        SubscriptionParser.parse("<html>not a subscription</html>".toByteArray())
    }
}
