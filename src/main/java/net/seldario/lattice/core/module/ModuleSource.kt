package net.seldario.lattice.core.module

import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.zip.ZipInputStream

/**
 * A module jar, either a file on disk or bytes held in memory. In-memory
 * sources keep every non-directory entry of the jar by name.
 */

sealed interface ModuleSource {
    val name: String

    data class Jar(val path: Path) : ModuleSource {
        override val name: String get() = path.fileName.toString()
    }

    class Memory(override val name: String, bytes: ByteArray) : ModuleSource {
        /**
         * Entries are read eagerly on construction; a repeated entry name keeps the last copy
         * read.
         */
        val entries: Map<String, ByteArray> = ZipInputStream(ByteArrayInputStream(bytes)).use { stream ->
            // A zip stream, unlike a jar stream, also returns the manifest as an entry.
            buildMap {
                while (true) {
                    val entry = stream.nextEntry ?: break
                    // readBytes reads only up to the end of the current entry.
                    if (!entry.isDirectory) put(entry.name, stream.readBytes())
                }
            }
        }
    }
}
