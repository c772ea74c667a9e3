/*
 * Expands theme tags in text: `<blend:...>` tags first become a colour or gradient tag plus
 * decoration tags, then each token tag is renamed to its configured colour. Settings are read
 * through the supplied function on every call, so changed settings apply at once without caching.
 * Status lines build on render by putting a bold badge, picked by tone, before the message.
 */
package net.seldario.lattice.core.text

import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.text.Tone

internal class ThemeImpl(private val settings: () -> ThemeSettings) : Theme {

    override fun render(text: String): String {
        // Text without any tag has nothing to expand.
        if ('<' !in text) return text
        // Blend expansion runs first, so the tags it emits also pass through the token renaming
        // below.
        var result = expandBlend(text)
        for ((token, colour) in tokens()) {
            // Both opening and closing forms are renamed; tags that name no token are left
            // unchanged.
            result = result.replace("<$token>", "<$colour>").replace("</$token>", "</$colour>")
        }
        return result
    }

    override fun line(tone: Tone, message: String): String {
        val settings = settings()
        val badge = when (tone) {
            Tone.INFO -> settings.badges.info
            Tone.SUCCESS -> settings.badges.success
            Tone.WARN -> settings.badges.warn
            Tone.DANGER -> settings.badges.danger
        }
        val tag = when (tone) {
            Tone.INFO -> "accent"
            Tone.SUCCESS -> "success"
            Tone.WARN -> "warn"
            Tone.DANGER -> "danger"
        }
        // The tone tag is opened again after the badge so the message keeps the tone colour; with
        // the default badges, WARN and "Low" give "<warn><bold>⚠</bold> <warn>Low" before
        // renaming.
        return render("<$tag><bold>$badge</bold> <$tag>$message")
    }

    override fun colour(token: String): String? = tokens()[token]

    override fun tokens(): Map<String, String> {
        val settings = settings()
        return buildMap {
            put("body", settings.body)
            put("accent", settings.accent)
            put("emphasis", settings.emphasis)
            put("muted", settings.muted)
            put("success", settings.success)
            put("warn", settings.warn)
            put("danger", settings.danger)
            // Custom entries go in last, so one sharing a built-in name replaces that colour.
            putAll(settings.custom)
        }
    }

    private fun expandBlend(text: String): String {
        if ("<blend:" !in text) return text
        val opened = BLEND_OPEN.replace(text) { match ->
            val colours = mutableListOf<String>()
            val decorations = mutableListOf<String>()
            for (part in match.groupValues[1].split(':')) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                val split = trimmed.split('=', limit = 2)
                // For example "<blend:ff0000:00ff00:underline=true>" yields colours #ff0000 and
                // #00ff00 plus underlined, giving "<gradient:#ff0000:#00ff00><underlined>".
                val name = split.getOrNull(0)?.lowercase()?.let { DECORATION_ALIASES[it] ?: it }
                // A `name=value` segment naming a decoration is a flag, applied only when true;
                // every other segment is a colour.
                val isFlag = split.size == 2 && name in DECORATION_NAMES
                when {
                    // A decoration set to anything but true is dropped.
                    isFlag -> if (split[1].equals("true", ignoreCase = true)) {
                        decorations += name!!
                    }
                    else -> colours += if (trimmed.startsWith("#")) trimmed else "#$trimmed"
                }
            }
            val out = StringBuilder()
            when (colours.size) {
                // With no colours, only the decoration tags are emitted.
                0 -> Unit
                1 -> out.append('<').append(colours[0]).append('>')
                else -> out.append("<gradient:").append(colours.joinToString(":")).append('>')
            }
            for (decoration in decorations) out.append('<').append(decoration).append('>')
            out.toString()
        }
        // Every closing blend tag becomes a reset tag, whichever blend it closes.
        return opened.replace("</blend>", "<reset>")
    }

    private companion object {
        // Opening `<blend:...>` tag, capturing its colon-separated segments.
        val BLEND_OPEN = Regex("<blend:([^>]+)>")

        // Decoration names a `<blend:>` segment can switch on.
        val DECORATION_NAMES = setOf("bold", "italic", "underlined", "strikethrough", "obfuscated")

        // Alternate spellings accepted for decoration names.
        val DECORATION_ALIASES = mapOf("underline" to "underlined")
    }
}
