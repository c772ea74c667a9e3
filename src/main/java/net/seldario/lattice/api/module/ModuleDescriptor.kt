package net.seldario.lattice.api.module

/**
 * Metadata describing a module: what it is, what it needs, and where its
 * entry point lives.
 *
 * @property id unique module identifier; must not be blank or contain whitespace.
 * @property version this module's own version string.
 * @property api the API version this module was built against.
 * @property main fully-qualified name of the module's main class; must not be blank.
 * @property depends ids of other modules this module depends on.
 * @property softDepends ids of optional dependencies.
 * @property provides ids of what this module supplies to others.
 * @property platforms platforms this module is declared for.
 * @property authors the module's author(s).
 * @property description a short, human-readable description of the module.
 * @property license the module's license, if declared.
 */
data class ModuleDescriptor(
    val id: String,
    val version: String,
    val api: Int,
    val main: String,
    val depends: List<String> = emptyList(),
    val softDepends: List<String> = emptyList(),
    val provides: List<String> = emptyList(),
    val platforms: Set<String> = emptySet(),
    val authors: List<String> = emptyList(),
    val description: String? = null,
    val license: String? = null,
) {
    /**
     * Validation runs at construction, so every descriptor that exists already has a usable id and
     * main class; an invalid one throws IllegalArgumentException instead of being built.
     */
    init {
        require(id.isNotBlank()) { "module id must not be blank" }
        // Blank is rejected above, but an id like "my mod" would still pass it, so any whitespace
        // character is refused here too.
        require(id.none { it.isWhitespace() }) { "module id '$id' must not contain whitespace" }
        require(main.isNotBlank()) { "module '$id' must declare a main class" }
    }

    /**
     * Only id and version appear, so two descriptors with different dependencies print the same,
     * e.g. "core v1.2".
     */
    override fun toString(): String = "$id v$version"
}
