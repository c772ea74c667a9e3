/*
 * Declares the colour settings behind the theme config: one hex default for each built-in semantic
 * tag, a nested Badges block, and a map from extra tag names to hex values. The Comment
 * annotations carry explanatory text for the class and for each setting.
 */
package net.seldario.lattice.core.text

import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile

/**
 * The network's colours and badges. Modules write semantic tags - `<accent>`, `<body>`,
 * `<danger>` - and never a colour, so changing the look here changes it everywhere.
 */
@ConfigFile("theme")
@Comment(
    "The network's colours and badges. Modules write semantic tags - <accent>, <body>,",
    "<danger> - and never a colour, so changing the look here changes it everywhere.",
)
/**
 * Every field has a default, so ThemeSettings() builds the full stock theme and any subset can be
 * overridden by name; as a data class, equals compares all nine fields, badges and custom
 * included.
 */
data class ThemeSettings(
    @Comment("Body text. Quiet on purpose: it is the background that makes an accent visible.")
    val body: String = "#9AA4B2",
    @Comment("The value the player asked for - a balance, a name, a count.")
    val accent: String = "#38BDF8",
    @Comment("Brighter than body, for a word that matters but is not the answer.")
    val emphasis: String = "#E6EDF3",
    @Comment("Secondary detail: timestamps, hints, the parts nobody reads twice.")
    val muted: String = "#6B7280",
    @Comment("It worked.")
    val success: String = "#4ADE80",
    @Comment("It worked, with something worth knowing.")
    val warn: String = "#FBBF24",
    @Comment("It did not work.")
    val danger: String = "#F87171",
    @Comment(
        "Marks the start of a status line. A symbol reads faster than a sentence, so a",
        "player knows a command failed before they have read why.",
    )
    val badges: Badges = Badges(),
    @Comment(
        "Extra tags of your own, as name to hex.",
        "A module writing <brand> gets whatever you put here.",
    )
    val custom: Map<String, String> = emptyMap(),
)
