// Part of the stub server that stands in for the app's backend, Algolia and the ICY radio streams.
// Audio: 8 kHz mono 16-bit PCM WAV tones, and the endless ICY radio stream built from them.
package com.ixvavik.stub

import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

object Audio {
    const val SAMPLE_RATE = 8000
    const val BYTES_PER_SECOND = SAMPLE_RATE * 2
    const val META_INT = 8000
    private const val STREAM_DATA_BYTES = 0x7FFFFFC0L // "endless": RIFF and data sizes stay below 2^31
    private const val TITLE_SECONDS = 2
    private const val BURST_MS = 1000L
    private const val CHUNK_SAMPLES = SAMPLE_RATE / 10

    fun wavHeader(dataBytes: Long): ByteArray = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).apply {
        put("RIFF".toByteArray()); putInt((36 + dataBytes).toInt()); put("WAVE".toByteArray())
        put("fmt ".toByteArray()); putInt(16); putShort(1); putShort(1) // PCM, mono
        putInt(SAMPLE_RATE); putInt(BYTES_PER_SECOND); putShort(2); putShort(16)
        put("data".toByteArray()); putInt(dataBytes.toInt())
    }.array()

    /** A complete WAV file: [seconds] of a [hz] tone. */
    fun wavFile(seconds: Int, hz: Int): ByteArray =
        wavHeader(seconds.toLong() * BYTES_PER_SECOND) + Tone(hz).next(seconds * SAMPLE_RATE)

    /**
     * Writes a WAV header then live PCM to [out] until [running] turns false, the thread is
     * interrupted or the client goes away (IOException). After a first burst of about one
     * second it sends no faster than real time. With [icy], a StreamTitle block cycling through
     * [playlist] is inserted after every [META_INT] body bytes.
     */
    fun stream(out: OutputStream, hz: Int, playlist: List<String>, icy: Boolean, running: () -> Boolean) {
        var samples = 0L
        val writer = IcyWriter(out, if (icy) META_INT else 0) {
            playlist[((samples / (SAMPLE_RATE * TITLE_SECONDS)) % playlist.size).toInt()]
        }
        writer.write(wavHeader(STREAM_DATA_BYTES))
        val tone = Tone(hz)
        val start = System.nanoTime()
        while (running()) {
            writer.write(tone.next(CHUNK_SAMPLES))
            out.flush()
            samples += CHUNK_SAMPLES
            val aheadMs = samples * 1000 / SAMPLE_RATE - BURST_MS - (System.nanoTime() - start) / 1_000_000
            if (aheadMs > 0) Thread.sleep(aheadMs)
        }
    }

    fun metadataBlock(title: String): ByteArray {
        val text = "StreamTitle='$title';".toByteArray(Charsets.UTF_8)
        val blocks = minOf(255, (text.size + 15) / 16)
        return ByteArray(1 + blocks * 16).also {
            it[0] = blocks.toByte()
            text.copyInto(it, 1, 0, minOf(text.size, blocks * 16))
        }
    }

    /** A quiet sine tone; each call continues where the previous one stopped. */
    private class Tone(private val hz: Int) {
        private var n = 0
        fun next(count: Int): ByteArray {
            val buf = ByteBuffer.allocate(count * 2).order(ByteOrder.LITTLE_ENDIAN)
            repeat(count) {
                buf.putShort((sin(2 * PI * hz * n / SAMPLE_RATE) * 0.1 * Short.MAX_VALUE).toInt().toShort())
                n = (n + 1) % SAMPLE_RATE // an integer frequency repeats every second
            }
            return buf.array()
        }
    }

    /** Passes bytes through, inserting a metadata block after every [metaInt] of them (none when 0). */
    private class IcyWriter(private val out: OutputStream, private val metaInt: Int, private val title: () -> String) {
        private var sinceMeta = 0
        fun write(bytes: ByteArray) {
            if (metaInt == 0) return out.write(bytes)
            var off = 0
            while (off < bytes.size) {
                val n = minOf(bytes.size - off, metaInt - sinceMeta)
                out.write(bytes, off, n)
                off += n
                sinceMeta += n
                if (sinceMeta == metaInt) {
                    out.write(metadataBlock(title()))
                    sinceMeta = 0
                }
            }
        }
    }
}
