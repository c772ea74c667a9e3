/*
 * Lists generator definitions, looks one up by id, and registers new ones, returning an
 * AutoCloseable.
 */
package net.seldario.lattice.api.generator

public interface GeneratorService {
    public fun definitions(): List<GeneratorDefinition>
    public fun definition(id: String): GeneratorDefinition?
    /** Registers a definition. */
    public fun define(definition: GeneratorDefinition): AutoCloseable
}
