package net.seldario.lattice.core.mesh

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import kotlin.concurrent.thread

import net.seldario.lattice.api.log.LatticeLogger
import net.seldario.lattice.core.serialize.Json

/**
 * A framed, event-driven link to one peer over a [Socket]. A single daemon
 * read loop decodes incoming frames and hands every [Envelope] to the
 * `onEnvelope` callback.
 *
 * Frames are `[int length][byte compressed][bytes]`, where the bytes are UTF-8
 * JSON, gzipped only once they cross [COMPRESS_ABOVE]. Writes are serialised on
 * an internal lock so concurrent senders can never interleave a frame mid-byte.
 */
internal class Connection(
    private val socket: Socket,
    private val logger: LatticeLogger,
    private val onEnvelope: (Envelope, Connection) -> Unit,
    private val onClosed: (Connection) -> Unit,
) {
    private val input = DataInputStream(socket.getInputStream().buffered())
    private val output = DataOutputStream(socket.getOutputStream().buffered())
    private val writeLock = Any()

    @Volatile private var open = true

    /** The peer's *asserted* id. Trust only after handshake verification. */
    @Volatile var remoteNodeId: String? = null
        internal set

    /** True once the handshake confirmed the peer. */
    @Volatile var authenticated = false
        internal set

    /** The nonce we issued, held until the peer answers it. */
    @Volatile var pendingNonce: String? = null
        internal set

    @Volatile var lastActivity: Long = System.currentTimeMillis()
        private set

    val remoteAddress: String get() = socket.inetAddress?.hostAddress ?: "unknown"
    val isOpen: Boolean get() = open && !socket.isClosed

    fun start() {
        // The daemon flag keeps an open link from holding the process alive at exit.
        thread(isDaemon = true, name = "lattice-mesh-read-${socket.port}") { readLoop() }
    }

    /** Encode, frame, and write one envelope. Returns false if the link is dead. */
    fun send(envelope: Envelope): Boolean {
        if (!isOpen) return false
        val raw = Json.encode(envelope).toByteArray(Charsets.UTF_8)
        // Example: a 1024-byte encoding goes out plain with flag 0; 1025 bytes are gzipped with
        // flag 1.
        val compressed = raw.size > COMPRESS_ABOVE
        val body = if (compressed) raw.gzip() else raw
        return try {
            // Length, flag and body go out under one lock and one flush, so a frame is never split
            // by another sender.
            synchronized(writeLock) {
                output.writeInt(body.size)
                output.writeByte(if (compressed) 1 else 0)
                output.write(body)
                output.flush()
            }
            true
        } catch (e: Exception) {
            logger.debug("Send to ${remoteNodeId ?: remoteAddress} failed: ${e.message}")
            close()
            false
        }
    }

    private fun readLoop() {
        try {
            while (open) {
                val length = input.readInt()
                // A non-positive or oversized length leaves the stream position unknowable, so the
                // link is dropped rather than resynchronised; the cap also bounds the allocation
                // below.
                if (length <= 0 || length > MAX_FRAME) {
                    logger.warn("Dropping link to ${remoteNodeId ?: remoteAddress}: bad frame length $length")
                    return
                }
                val compressed = input.readByte().toInt() == 1
                val body = ByteArray(length).also { input.readFully(it) }
                lastActivity = System.currentTimeMillis()
                val envelope = try {
                    val raw = if (compressed) body.gunzip() else body
                    Json.decode(raw.decodeToString(), Envelope::class)
                } catch (e: Exception) {
                    logger.warn("Unreadable frame from ${remoteNodeId ?: remoteAddress}", e)
                    // A frame that fails to decode is skipped without closing, since its length
                    // was already consumed and the next frame boundary is still known.
                    continue
                }
                // Only the first decoded envelope sets the id; later frames cannot overwrite it.
                if (remoteNodeId == null) remoteNodeId = envelope.from
                onEnvelope(envelope, this)
            }
        } catch (e: Exception) {
            // An exception after close is the expected result of closing the socket under a
            // blocked read, so it is not logged.
            if (open) logger.debug("Link to ${remoteNodeId ?: remoteAddress} ended: ${e.message}")
        } finally {
            close()
        }
    }

    fun close() {
        // Makes close idempotent so onClosed fires once per link, whether the caller is send, the
        // read loop or outside code.
        synchronized(this) {
            if (!open) return
            open = false
        }
        runCatching { socket.close() }
        onClosed(this)
    }

    private fun ByteArray.gzip(): ByteArray {
        val out = ByteArrayOutputStream(size / 2)
        GZIPOutputStream(out).use { it.write(this) }
        return out.toByteArray()
    }

    private fun ByteArray.gunzip(): ByteArray {
        GZIPInputStream(ByteArrayInputStream(this)).use { gz ->
            val out = ByteArrayOutputStream(size)
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = gz.read(buf)
                if (n < 0) break
                total += n
                // The cap is checked while inflating, so a small compressed frame cannot expand
                // without limit; 8 MiB of output raises an IOException that drops the frame.
                if (total > MAX_FRAME) throw IOException("Inflated frame exceeds $MAX_FRAME bytes")
                out.write(buf, 0, n)
            }
            return out.toByteArray()
        }
    }

    private companion object {
        /** Sanity cap on a single frame — guards against a hostile length field. */
        const val MAX_FRAME = 8 * 1024 * 1024

        /** Payloads above this many bytes are gzipped on the wire. */
        const val COMPRESS_ABOVE = 1024
    }
}
