package net.seldario.lattice.core.data

import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Base64
import kotlin.streams.asSequence
import net.seldario.lattice.api.data.Query

/**
 * The file backend. Each document is one JSON file:
 * `root/<collection>/<base64(id)>.json`. Ids are base64url'd so any id is a
 * safe filename.
 *
 * Query filtering is the shared [QueryEvaluator].
 */
class FlatFileBackend(private val root: Path) : StorageBackend {

    override val name = "flatfile"

    private val encoder = Base64.getUrlEncoder().withoutPadding()
    private val decoder = Base64.getUrlDecoder()

    init {
        Files.createDirectories(root)
    }

    /** `root/<collection>/<base64(id)>.json`. */
    private fun file(collection: String, id: String): Path =
        folder(collection)
            .resolve(encoder.encodeToString(id.toByteArray(Charsets.UTF_8)) + ".json")

    /**
     * Case is folded and every other character becomes "_", so names such as "A.b" and "a_b" share
     * one folder.
     */
    private fun folder(collection: String): Path =
        root.resolve(collection.lowercase().replace(Regex("[^a-z0-9_-]"), "_"))

    override fun read(collection: String, id: String): String? {
        val path = file(collection, id)
        return if (Files.exists(path)) Files.readString(path) else null
    }

    override fun write(collection: String, id: String, document: String) {
        val target = file(collection, id)
        Files.createDirectories(target.parent)
        // Write to a temp sibling then move over the target — a crash mid-write
        // leaves the old document intact rather than a truncated one. The temp is
        // renamed atomically (ATOMIC_MOVE).
        val tmp = target.resolveSibling(target.fileName.toString() + ".tmp")
        // The temp name is fixed per document, so two concurrent writes of one id share one temp
        // file.
        Files.writeString(tmp, document)
        // If the filesystem cannot move atomically, this throws instead of falling back to a plain
        // copy.
        Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    }

    override fun delete(collection: String, id: String) {
        Files.deleteIfExists(file(collection, id))
    }

    override fun readAll(collection: String, limit: Int): List<Pair<String, String>> =
        documents(collection).take(limit).toList()

    override fun query(collection: String, query: Query): List<Pair<String, String>> =
        QueryEvaluator.run(documents(collection), query)

    /** Stream every (decoded-id, json) under [collection]'s folder, lazily. */
    private fun documents(collection: String): Sequence<Pair<String, String>> {
        val folder = folder(collection)
        // A collection that was never written has no folder and reads as empty.
        if (!Files.isDirectory(folder)) return emptySequence()
        // The listing stream holds an open directory handle, so names are copied to a list inside
        // use and the files are read after it closes.
        return Files.list(folder).use { stream ->
            stream.asSequence()
                .filter { it.fileName.toString().endsWith(".json") }
                .toList() // materialise so the stream closes; entries read next
        }.asSequence().mapNotNull { p ->
            val id = String(decoder.decode(p.fileName.toString().removeSuffix(".json")), Charsets.UTF_8)
            // A file listed but deleted before it is read is skipped, not reported as an error.
            try {
                id to Files.readString(p)
            } catch (_: NoSuchFileException) {
                null
            }
        }
    }

    /**
     * Health only checks that the root is writable and does not check the collection folders.
     */
    override fun isHealthy(): Boolean = Files.isWritable(root)

    override fun close() { /* nothing held open between calls */
    }
}
