package net.seldario.lattice.paper

import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.util.jar.JarEntry
import java.util.jar.JarOutputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.core.node.LatticeRuntime
import net.seldario.lattice.testmodule.HelloModule
import org.bukkit.Bukkit
import org.bukkit.Server
import standin.Host

/** The plugin of one edition on the stand-in server, in a fresh folder, driven like its console. */
class TestServer(edition: Edition, private vararg val with: String) : AutoCloseable {
    /**
     * Each instance gets its own folder, and close deletes it.
     */
    val folder: Path = Files.createTempDirectory("lattice-test")
    private val printed = ByteArrayOutputStream()
    /**
     * Autoflush makes printed.size() current as soon as a line is printed.
     */
    val server = Server(folder.toFile(), PrintStream(printed, true, Charsets.UTF_8))
    val plugin = if (edition == Edition.NETWORK) NetworkPlugin() else ServerPlugin()
    private val host = Host(server)

    /** The plugin's data folder. */
    val data: Path = folder.resolve("plugins/Lattice")

    /** The runtime the plugin booted. */
    val runtime: LatticeRuntime
        get() = LatticePaperPlugin::class.java.getDeclaredField("runtime").also { it.isAccessible = true }.get(plugin) as LatticeRuntime

    fun start(): TestServer {
        // Static Bukkit calls must reach this server before the plugin enables.
        Bukkit.setServer(server)
        // Named plugins are enabled before Lattice, so it finds them when it starts.
        with.forEach(host::with)
        server.enable(plugin, "Lattice")
        return this
    }

    /** Writes lattice.yml before [start]. */
    fun settings(yaml: String) {
        data.createDirectories()
        data.resolve("lattice.yml").writeText(yaml)
    }

    /** Everything printed so far. */
    fun output(): String = printed.toString(Charsets.UTF_8)

    /** Runs a line of the host's console and returns what it printed. */
    fun console(line: String): String {
        val before = printed.size()
        host.line(line)
        // Only the bytes printed after `before` are returned, decoded as UTF-8.
        return printed.toByteArray().let { String(it, before, it.size - before, Charsets.UTF_8) }
    }

    /** Packs the test modules with [yaml] as their module.yml into modules/[name], or into [dir]. */
    fun moduleJar(name: String, yaml: String, dir: Path = data.resolve("modules")): Path {
        // The compiled test classes must sit in a directory, since Files.list walks the package
        // folder.
        val classes = Paths.get(HelloModule::class.java.protectionDomain.codeSource.location.toURI())
        // Every jar carries all test module classes, and the yaml's main picks the one that runs.
        val pkg = classes.resolve("net/seldario/lattice/testmodule")
        val jar = dir.createDirectories().resolve(name)
        JarOutputStream(Files.newOutputStream(jar)).use { out ->
            out.putNextEntry(JarEntry("module.yml"))
            out.write(yaml.trimIndent().toByteArray())
            Files.list(pkg).use { files ->
                files.forEach { file ->
                    out.putNextEntry(JarEntry(classes.relativize(file).toString().replace('\\', '/')))
                    out.write(Files.readAllBytes(file))
                }
            }
        }
        return jar
    }

    override fun close() {
        // The server shuts down before its folder is deleted.
        server.shutdown()
        folder.toFile().deleteRecursively()
    }
}

/** Waits up to ten seconds for [check] to hold, for work another thread does. */
fun eventually(what: String, check: () -> Boolean) {
    // Polls every 50 ms. The check always runs once, even if it is already true.
    val deadline = System.currentTimeMillis() + 10_000
    while (!check()) {
        if (System.currentTimeMillis() > deadline) kotlin.test.fail("timed out waiting for $what")
        Thread.sleep(50)
    }
}

/** A module.yml for one of the test modules in `net.seldario.lattice.testmodule`. */
fun moduleYaml(id: String, extra: String = "", main: String = "QuietModule", version: String = "1.0.0", api: Int = 2) =
    "id: $id\nversion: $version\napi: $api\nmain: net.seldario.lattice.testmodule.$main\n$extra"
