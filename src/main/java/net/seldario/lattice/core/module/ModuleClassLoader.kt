package net.seldario.lattice.core.module

import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.net.URLClassLoader
import java.net.URLConnection
import java.net.URLStreamHandler
import java.nio.file.Path
import java.util.Collections
import java.util.Enumeration

/**
 * Isolated loader for one module.
 *
 * Classes matching [SHARED_PREFIXES] always come from the shared loader. Everything else is looked up
 * in the module first (its jar, or the in-memory [entries]) and falls back to the shared loader.
 */
class ModuleClassLoader private constructor(
    val moduleId: String,
    urls: Array<URL>,
    internal val entries: Map<String, ByteArray>,
    private val shared: ClassLoader,
) : URLClassLoader(urls, null) {

    /** Jar module: backed by a URL. Memory module: served from [entries]. */
    constructor(moduleId: String, jar: Path, shared: ClassLoader) : this(
        moduleId, arrayOf(jar.toUri().toURL()), emptyMap(), shared,
    )

    constructor(moduleId: String, source: ModuleSource.Memory, shared: ClassLoader) : this(
        moduleId, emptyArray(), source.entries, shared,
    )

    /**
     * Memory modules define classes from entries; a missing entry, or a jar module with empty
     * entries, falls through to the URL lookup.
     */
    override fun findClass(name: String): Class<*> {
        val bytes = entries[name.replace('.', '/') + ".class"]
            ?: return super.findClass(name)
        return defineClass(name, bytes, 0, bytes.size)
    }

    /**
     * Memory resources get a lattice-memory URL whose handler serves bytes from entries, keyed by
     * the path without its leading slash.
     */
    override fun findResource(name: String): URL? {
        if (name in entries) return URL.of(
            URI("lattice-memory", moduleId, "/" + name, null), handler,
        )
        return super.findResource(name)
    }

    override fun findResources(name: String): Enumeration<URL> {
        val found = findResource(name)
        // An entry name yields exactly its one in-memory URL; other names use the jar lookup.
        if (found != null && name in entries) return Collections.enumeration(listOf(found))
        return super.findResources(name)
    }

    /**
     * Used by the anonymous connection, which reads entries on each getInputStream, so it needs no
     * connect step.
     */
    private val handler = object : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection = object : URLConnection(url) {
            override fun connect() {}
            override fun getInputStream(): InputStream =
                entries[url.path.removePrefix("/")]?.inputStream() ?: throw FileNotFoundException(url.toString())
        }
    }

    /**
     * Per-name lock keeps two threads from defining the same class twice in this loader.
     */
    override fun loadClass(name: String, resolve: Boolean): Class<*> {
        synchronized(getClassLoadingLock(name)) {
            findLoadedClass(name)?.let { return it }

            // JDK, Kotlin and Lattice API classes resolve from the shared loader so all modules see one copy.
            if (isShared(name)) {
                // Shared prefixes never use this module's copy, so a class bundled in the module
                // under these prefixes is ignored.
                return shared.loadClass(name)
            }

            return try {
                val found = findClass(name)
                if (resolve) resolveClass(found)
                found
            } catch (e: ClassNotFoundException) {
                // Module-first lookup: a class found neither in the module nor in the parent,
                // which is null here, comes from the shared loader.
                shared.loadClass(name)
            }
        }
    }

    private fun isShared(name: String): Boolean {
        return SHARED_PREFIXES.any { name.startsWith(it) }
    }

    override fun toString(): String = "ModuleClassLoader($moduleId)"

    companion object {
        val SHARED_PREFIXES: List<String> = listOf(
            "java.",
            "javax.",
            "jdk.",
            "sun.",
            "kotlin.",
            "kotlinx.",
            "net.seldario.lattice.api.",
        )
    }
}
