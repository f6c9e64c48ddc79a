// Stand-in for the AMR library's manager (audio stream metadata reader, not served here):
// opens the stream over HTTP with ICY metadata requested, reports its icy-* headers and every
// new StreamTitle to the listener on the main thread, until stop().
package com.vodyasov.amr

import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.DataInputStream
import java.net.HttpURLConnection
import java.net.URL

class AudiostreamMetadataManager private constructor() {

    private var uri: String = ""
    private var listener: OnNewMetadataListener? = null
    private var userAgent: UserAgent = UserAgent.WINDOWS_MEDIA_PLAYER
    private var session: Session? = null

    fun setUri(uri: String): AudiostreamMetadataManager {
        this.uri = uri
        return this
    }

    fun setOnNewMetadataListener(listener: OnNewMetadataListener): AudiostreamMetadataManager {
        this.listener = listener
        return this
    }

    fun setUserAgent(userAgent: UserAgent): AudiostreamMetadataManager {
        this.userAgent = userAgent
        return this
    }

    fun start() {
        stop()
        session = Session(uri, userAgent, listener).also { it.start() }
    }

    fun stop() {
        session?.close()
        session = null
    }

    // One reading of one stream, on its own thread.
    private class Session(
        private val uri: String,
        private val userAgent: UserAgent,
        private val listener: OnNewMetadataListener?
    ) : Thread("AudiostreamMetadata") {

        @Volatile private var closed = false
        @Volatile private var connection: HttpURLConnection? = null
        private val mainHandler = Handler(Looper.getMainLooper())

        fun close() {
            closed = true
            connection?.disconnect()
        }

        override fun run() {
            try {
                val conn = URL(uri).openConnection() as HttpURLConnection
                conn.setRequestProperty("Icy-MetaData", "1")
                conn.setRequestProperty("User-Agent", userAgent.value)
                connection = conn
                if (closed) return
                val input = DataInputStream(conn.inputStream.buffered())

                val name = header(conn, "icy-name")
                val desc = header(conn, "icy-description")
                val br = header(conn, "icy-br")
                val genre = header(conn, "icy-genre")
                val info = header(conn, "icy-url")
                toListener { it.onNewHeaders(uri, name, desc, br, genre, info) }

                val metaInt = conn.getHeaderField("icy-metaint")?.trim()?.toIntOrNull()
                if (metaInt == null) {
                    Log.i(LOG_TAG, "$uri sends no icy-metaint, so no stream titles")
                    return
                }
                val audio = ByteArray(metaInt)
                var lastTitle: String? = null
                while (!closed) {
                    input.readFully(audio)
                    val length = input.readUnsignedByte() * 16
                    if (length == 0) continue
                    val metadata = ByteArray(length)
                    input.readFully(metadata)
                    val title = TITLE.find(String(metadata, Charsets.UTF_8))?.groupValues?.get(1)
                    if (title != null && title != lastTitle) {
                        lastTitle = title
                        toListener { it.onNewStreamTitle(uri, title) }
                    }
                }
            } catch (e: Exception) {
                if (!closed) Log.i(LOG_TAG, "Metadata of $uri ended: $e")
            } finally {
                connection?.disconnect()
            }
        }

        private fun header(conn: HttpURLConnection, name: String): MutableList<String>? =
            conn.headerFields.entries
                .firstOrNull { it.key.equals(name, ignoreCase = true) }
                ?.value?.toMutableList()

        private fun toListener(call: (OnNewMetadataListener) -> Unit) {
            val target = listener ?: return
            mainHandler.post { if (!closed) call(target) }
        }
    }

    companion object {
        const val LOG_TAG = "AudiostreamMetadata"

        private val TITLE = Regex("StreamTitle='(.*?)';")

        private val instance = AudiostreamMetadataManager()

        @JvmStatic
        fun getInstance(): AudiostreamMetadataManager = instance
    }
}
