/*
 * Downloads an XML tip list and collects the trimmed text of each recomendacion element. fetch
 * runs on the IO dispatcher, owns the connection and disconnects it in finally. It falls back to
 * FALLBACK on a non-2xx status or any exception. parseTipsXml is a pull-parser loop that also
 * returns FALLBACK when no non-blank tip is found, so callers never get an empty list.
 */
package com.taltevo.guard.data

import android.content.Context
import android.util.Xml
import org.xmlpull.v1.XmlPullParser
import java.io.BufferedInputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class TipsRepository(private val context: Context) {
    companion object {
        const val DEFAULT_URL = "https://guard.example/tips.xml"
        val FALLBACK: List<String> = listOf(
            "Activa la autenticación de dos factores siempre que sea posible.",
            "Utiliza un gestor de contraseñas confiable.",
            "Mantén actualizado tu sistema operativo.",
            "Revisa y limita los permisos de aplicaciones.",
            "Evita redes WiFi públicas para transacciones sensibles."
        )
    }

    /**
     * Switching to IO keeps the blocking connect and read off the caller's thread.
     */
    suspend fun fetch(url: String = DEFAULT_URL): List<String> = withContext(Dispatchers.IO) {
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                // Connect and read each time out after 8000 ms. The resulting exception is caught
                // below and yields FALLBACK.
                connectTimeout = 8000
                readTimeout = 8000
                requestMethod = "GET"
                setRequestProperty("Accept", "application/xml,text/xml,*/*")
            }
            conn.connect()
            val code = conn.responseCode
            // Any status outside 200..299 returns FALLBACK without parsing. The finally block
            // still disconnects.
            if (code !in 200..299) {
                conn.errorStream?.close()
                return@withContext FALLBACK
            }
            conn.inputStream.use { ins ->
                parseTipsXml(BufferedInputStream(ins))
            }
        } catch (_: Exception) {
            FALLBACK
        } finally {
            conn?.disconnect()
        }
    }

    private fun parseTipsXml(input: BufferedInputStream): List<String> {
        val parser = Xml.newPullParser()
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(input, "UTF-8")
        val tips = mutableListOf<String>()
        // Non-null only while inside a <recomendacion> element
        var currentText: String? = null
        var eventType = parser.eventType
        while (eventType != XmlPullParser.END_DOCUMENT) {
            when (eventType) {
                XmlPullParser.START_TAG -> {
                    // The match ignores case, so RECOMENDACION also starts a tip. A nested start
                    // tag would reset the text gathered so far.
                    if (parser.name.equals("recomendacion", ignoreCase = true)) {
                        currentText = ""
                    }
                }
                XmlPullParser.TEXT -> {
                    if (currentText != null) {
                        // Text may arrive in several events, and text inside child elements is
                        // appended too, since currentText stays non-null until the closing tag.
                        currentText += parser.text
                    }
                }
                XmlPullParser.END_TAG -> {
                    if (parser.name.equals("recomendacion", ignoreCase = true)) {
                        // For example, "  Usa VPN  " is stored as "Usa VPN", and a whitespace-only
                        // element is skipped.
                        val t = (currentText ?: "").trim()
                        if (t.isNotBlank()) tips += t
                        currentText = null
                    }
                }
            }
            eventType = parser.next()
        }
        return if (tips.isNotEmpty()) tips else FALLBACK
    }
}
