/*
 * Tests TipsRepository.fetch against a loopback HttpServer on a free port, started when each test
 * instance is built and stopped after it. Each test serves a body through serve and checks the
 * list fetch returns.
 */
package com.taltevo.guard.data

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.sun.net.httpserver.HttpServer
import com.taltevo.guard.app
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class TipsRepositoryTest {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply { start() }
    private val repo = TipsRepository(app)

    /** Serves [body] with [status] at /tips.xml and returns its address. */
    private fun serve(status: Int, body: String): String {
        server.createContext("/tips.xml") { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(status, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        return "http://127.0.0.1:${server.address.port}/tips.xml"
    }

    @After
    fun stop() = server.stop(0)

    @Test
    fun tipsComeFromRecomendacionElements() {
        // Only recomendacion elements count, in any case; text is trimmed, &amp; is decoded, and
        // the blank one is dropped.
        val url = serve(200, "<tips><recomendacion> Usa PIN </recomendacion><otro>no</otro><RECOMENDACION>Cifra &amp; respalda</RECOMENDACION><recomendacion> </recomendacion></tips>")
        assertEquals(listOf("Usa PIN", "Cifra & respalda"), runBlocking { repo.fetch(url) })
    }

    @Test
    fun failuresGiveTheFallback() {
        // An empty result, an HTTP error, truncated XML and an unparsable URL all give FALLBACK.
        val empty = serve(200, "<tips></tips>")
        assertEquals(TipsRepository.FALLBACK, runBlocking { repo.fetch(empty) })
        // An unknown path gets a 404 from the server.
        assertEquals(TipsRepository.FALLBACK, runBlocking { repo.fetch(empty.replace("tips.xml", "missing")) })
        // The context is removed first because registering the same path twice throws.
        server.removeContext("/tips.xml")
        val broken = serve(200, "<tips><recomendacion>a")
        assertEquals(TipsRepository.FALLBACK, runBlocking { repo.fetch(broken) })
        assertEquals(TipsRepository.FALLBACK, runBlocking { repo.fetch("not a url") })
    }
}
