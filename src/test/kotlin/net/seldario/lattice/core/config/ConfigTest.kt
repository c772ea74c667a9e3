/*
 * Tests ConfigRegistryImpl over a temporary root where files sit under global/<module>,
 * group/<group>/<module> and server/<node>/<module>, with later layers overriding earlier ones key
 * by key. The registry is built for module shop, group lobby and node node-1, so files of other
 * groups or nodes have no effect. Further tests cover how reloads treat bad files, the message
 * store with placeholders and ThemeImpl rendering. A full TestServer run shows the file watcher
 * applying changes.
 */
package net.seldario.lattice.core.config

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import net.seldario.lattice.Logs
import net.seldario.lattice.api.config.ConfigException
import net.seldario.lattice.api.config.ConfigFile
import net.seldario.lattice.api.text.Tone
import net.seldario.lattice.core.node.Edition
import net.seldario.lattice.core.text.Badges
import net.seldario.lattice.core.text.ThemeImpl
import net.seldario.lattice.core.text.ThemeSettings
import net.seldario.lattice.paper.TestServer
import net.seldario.lattice.paper.moduleYaml
import net.seldario.lattice.paper.eventually

/**
 * The annotation names the file shop.yml; the defaults are what a missing file yields and what
 * gets written out.
 */
@ConfigFile("shop")
data class ShopSettings(
    val title: String = "Shop",
    val slots: Int = 27,
    val tags: List<String> = listOf("a", "b"),
    val prices: Map<String, Int> = mapOf("apple" to 1, "pear" to 2),
)

class ConfigTest {
    private val root: Path = Files.createTempDirectory("lattice-config")
    private val logs = Logs()
    private val registry = ConfigRegistryImpl(root, "shop", "lobby", "node-1", logs)

    /**
     * Creates the parent folders before writing, since the layer folders do not exist yet.
     */
    private fun write(relative: String, yaml: String) =
        root.resolve(relative).also { it.parent.createDirectories() }.writeText(yaml)

    @Test
    fun `global, group and server files merge in order and unknown keys warn`() {
        // With no file, loading returns the defaults and writes them to global/shop/shop.yml.
        assertEquals(ShopSettings(), registry.load(ShopSettings::class))
        assertContains(root.resolve("global/shop/shop.yml").readText(), "slots: 27")
        // Round trip through ConfigCodec: a title containing a newline must come back unchanged.
        write("global/shop/shop.yml", ConfigCodec.encode(ShopSettings::class, ShopSettings("Line one\nline two")))
        assertEquals("Line one\nline two", registry.load(ShopSettings::class).title)

        // colour is not a ShopSettings property, so it should only produce a warning.
        write("global/shop/shop.yml", "title: \"Global\"\nslots: 9\ntags: [x, y, z]\nprices:\n  apple: 5\n  pear: 6\ncolour: red\n")
        write("group/lobby/shop/shop.yml", "slots: 18\ntags: [g]\nprices:\n  apple: 7\n")
        write("server/node-1/shop/shop.yml", "title: \"Here\"\n")
        write("group/other/shop/shop.yml", "slots: 54\n")

        // Title comes from the server layer and slots from the group. The group's tags list
        // replaces the global one outright, while prices merge per key: apple 7 from the group,
        // pear 6 from global.
        assertEquals(ShopSettings("Here", 18, listOf("g"), mapOf("apple" to 7, "pear" to 6)), registry.load(ShopSettings::class))
        assertTrue(logs.lines.any { "shop.yml has an unknown key 'colour'" in it }, logs.toString())
    }

    @Test
    fun `a bad value fails naming the file, and a reload keeps the previous value`() {
        // watch returns a reference that holds the last good value and calls onReload listeners
        // after each successful reload.
        val ref = registry.watch(ShopSettings::class)
        write("global/shop/shop.yml", "slots: many\n")
        // A direct load throws ConfigException naming the relative file, the key and the bad
        // value.
        val failure = assertFailsWith<ConfigException> { registry.load(ShopSettings::class) }
        assertContains(failure.message!!, "shop/shop.yml: 'slots' must be a number, got 'many'")

        // reloadAll maps each failing file to its error; ref keeps 27, the default it had when
        // watch was called.
        assertEquals(setOf("shop"), registry.reloadAll().keys)
        assertEquals(27, ref.value.slots)
        write("global/shop/shop.yml", "slots: 36\n")
        var seen = 0
        ref.onReload { seen = it.slots }
        // An empty map means every watched file loaded, and the listener added just before sees
        // 36.
        assertTrue(registry.reloadAll().isEmpty())
        assertEquals(36, ref.value.slots)
        assertEquals(36, seen)

        // A directory where the server-layer file is expected cannot be read, so the reload fails
        // and 36 stays.
        root.resolve("server/node-1/shop/shop.yml").createDirectories()
        assertContains(registry.reloadAll().getValue("shop").message!!, "shop.yml cannot be read")
        assertEquals(36, ref.value.slots)
    }

    @Test
    fun `messages fill placeholders over layered files and keep the last good text`() {
        // Defaults are a map of key to a string or a list, and they are written to
        // global/shop/messages.yml.
        val messages = registry.messages(mapOf("hello" to "Hi {name}, you have {coins}", "rules" to listOf("one", "two")))
        assertContains(root.resolve("global/shop/messages.yml").readText(), "Hi {name}, you have {coins}")
        assertEquals("Hi Ann, you have 3", messages.get("hello", "name" to "Ann", "coins" to 3))
        assertEquals(listOf("one", "two"), messages.list("rules"))
        // A key with no text returns the key itself.
        assertEquals("missing", messages.get("missing"))

        write("server/node-1/shop/messages.yml", "hello: \"Welcome {name}\"\n")
        messages.reload()
        assertEquals("Welcome Ann", messages.get("hello", "name" to "Ann"))
        assertTrue(messages.declares("hello"))

        // After unparseable YAML, reload keeps the last good text instead of going back to the
        // default.
        write("server/node-1/shop/messages.yml", "hello: [unclosed\n")
        messages.reload()
        assertEquals("Welcome Ann", messages.get("hello", "name" to "Ann"))
    }

    @Test
    fun `theme tags become colours and status lines carry their badge`() {
        // Settings come from a supplier; accent and the custom gold tag map to hex colours, and
        // only the warn badge is changed.
        val theme = ThemeImpl { ThemeSettings(accent = "#111111", badges = Badges(warn = "!"), custom = mapOf("gold" to "#FFAA00")) }
        assertEquals("<#111111>a</#111111> <#FFAA00>b", theme.render("<accent>a</accent> <gold>b"))
        // line puts the tone's badge in bold before the text, using the default warn colour
        // because only the badge was overridden.
        assertEquals("<${ThemeSettings().warn}><bold>!</bold> <${ThemeSettings().warn}>careful", theme.line(Tone.WARN, "careful"))
        // blend with two colours and bold=true becomes a gradient tag with bold and a reset after
        // the text.
        assertEquals("<gradient:#ff0000:#00ff00><bold>x<reset>", theme.render("<blend:ff0000:00ff00:bold=true>x</blend>"))
        assertEquals("plain", theme.render("plain"))
    }

    @Test
    fun `lat reload config keeps the previous value on a bad file and the watcher picks up a change`() =
        TestServer(Edition.SERVER).use { host ->
            host.moduleJar("hello.jar", moduleYaml("hello", main = "HelloModule"))
            // config/server exists before start, so a node folder moved into it later still falls
            // under the watcher.
            host.data.resolve("config/server").createDirectories()
            host.start()
            val file = host.data.resolve("config/global/hello/greeting.yml")

            // maybe is not a boolean, so the reload command reports the error and hello keeps its
            // previous greeting.
            file.writeText("shout: maybe\n")
            val reload = host.console("lat reload config")
            assertContains(reload, "The previous values are still in use")
            assertContains(reload, "hello/greeting.yml: 'shout' must be true or false, got 'maybe'")
            assertContains(host.console("hello"), "Hello, CONSOLE!")

            // eventually retries until the watcher has applied the valid file; shout true turns
            // the greeting to upper case.
            file.writeText("greeting: \"Howdy\"\nshout: true\n")
            eventually("the watcher to reload greeting.yml") { "HOWDY, CONSOLE!" in host.console("hello") }

            // The file is written under incoming and the whole folder is then moved in, so the
            // watcher must notice a new directory, not just a changed file.
            host.data.resolve("incoming/hello").createDirectories().resolve("greeting.yml").writeText("greeting: \"Hi there\"\n")
            Files.move(host.data.resolve("incoming"), host.data.resolve("config/server/${host.runtime.nodeId}"))
            eventually("the watcher to read a folder moved in") { "HI THERE, CONSOLE!" in host.console("hello") }
        }
}
