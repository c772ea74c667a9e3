package net.seldario.lattice.core.module

import java.io.ByteArrayInputStream
import java.nio.file.Path
import java.util.jar.JarInputStream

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
        val entries: Map<String, ByteArray> = JarInputStream(ByteArrayInputStream(bytes)).use { stream ->
            buildMap {
                while (true) {
                    val entry = stream.nextJarEntry ?: break
                    // readBytes reads only up to the end of the current entry.
                    if (!entry.isDirectory) put(entry.name, stream.readBytes())
                }
            }
        }
    }
}
