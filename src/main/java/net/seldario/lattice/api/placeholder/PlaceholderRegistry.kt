package net.seldario.lattice.api.placeholder

/** The node-side placeholder directory. */
public interface PlaceholderRegistry {
    /** Register a placeholder; returns a handle for it. */
    public fun register(placeholder: Placeholder): AutoCloseable

    /**
     * Every placeholder currently registered on this node, across all apps.
     */
    public fun registered(): List<Placeholder>

    /** Resolve [parameters] of the placeholder [identifier] for [subject], or null when nothing answers. */
    public fun value(identifier: String, parameters: String, subject: PlaceholderSubject? = null): String?

    /** Replace the placeholder tokens in [text] for [subject]. */
    public fun fill(text: String, subject: PlaceholderSubject? = null): String
}
