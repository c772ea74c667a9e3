package net.seldario.lattice.paper

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import net.kyori.adventure.text.minimessage.MiniMessage

/**
 * Minecraft text rendering.
 *
 * Accepts **MiniMessage** (`<red>Bold</red>`) and legacy **ampersand** codes (`&c&lBold`).
 */
object Text {

    private val miniMessage = MiniMessage.miniMessage()

    /** parse the string into a component. MiniMessage tags ('<yellow>hi</yellow>') and legacy codes. */
    fun render(message: String): Component = miniMessage.deserialize(legacyToMiniMessage(message))

    /** render an item-name. turns italics off unless the message sets them. */
    fun renderItem(message: String): Component = render(message).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE)

    /**
     * Legacy `&`/`§` codes to their MiniMessage equivalents. hex codes will be converted into MiniMessage tags.
     * unknown codes are left as-is.
     */
    internal fun legacyToMiniMessage(input: String): String = LEGACY_CODE.replace(input) { match ->
        val code = match.groupValues[1]
        // The regex only lets through the listed characters or a hex form, so getValue cannot
        // miss; "&C" becomes "<red>" and "&#ff0000" becomes "<#ff0000>".
        if (code.startsWith("#")) "<$code>" else "<${LEGACY_TAGS.getValue(code.lowercase().first())}>"
    }

    /**
     * A hex colour must have exactly six digits after the hash; shorter forms like "&#fff" are
     * left untouched.
     */
    private val LEGACY_CODE = Regex("[&§](#[0-9a-fA-F]{6}|[0-9a-fA-Fk-oK-OrR])")

    private val LEGACY_TAGS = mapOf(
        '0' to "black", '1' to "dark_blue", '2' to "dark_green", '3' to "dark_aqua",
        '4' to "dark_red", '5' to "dark_purple", '6' to "gold", '7' to "gray",
        '8' to "dark_gray", '9' to "blue", 'a' to "green", 'b' to "aqua",
        'c' to "red", 'd' to "light_purple", 'e' to "yellow", 'f' to "white",
        'k' to "obfuscated", 'l' to "bold", 'm' to "strikethrough", 'n' to "underlined",
        'o' to "italic", 'r' to "reset",
    )
}
