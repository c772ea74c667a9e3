package net.seldario.lattice.core.module

import net.seldario.lattice.api.module.ModuleDescriptor

/**
 * Resolves the hard and soft dependency declarations of a module set into a valid load order.
 *
 * Rules:
 *  - a duplicate id keeps the first module that declares it and rejects the later ones
 *  - missing hard dependencies cascade-reject the depending module
 *  - missing soft dependencies are silently ignored
 *  - cycles reject every module on the cycle
 *  - the returned order guarantees each module loads after its hard AND soft dependencies
 */
object DependencyGraph {

    /**
     * Every input module ends up either in the returned order or in the rejected list with a
     * reason; the order lists dependencies before dependents.
     */
    fun resolve(descriptors: Collection<ModuleDescriptor>): ResolveResult {
        val rejected = mutableListOf<Unresolvable>()

        // Pass 1 - duplicate ids.
        val seen = linkedMapOf<String, ModuleDescriptor>()
        for (d in descriptors) {
            val existing = seen.put(d.id, d)
            if (existing != null) {
                rejected += Unresolvable(
                    d,
                    "duplicate module id '${d.id}' - also declared by ${existing.version}",
                )
                // put already replaced the first module, so it is restored here; a third copy of
                // the id is then also rejected against the first.
                seen[d.id] = existing // keep the first, reject this one
            }
        }
        val current = seen.toMutableMap()

        // Pass 2 - missing hard dependencies (cascading).
        var changed = true
        // Removing one module can leave others missing a dependency, so passes repeat until one
        // removes nothing. For A depending on B depending on absent C, B goes first and A in the
        // next pass.
        while (changed) {
            changed = false
            for (d in current.values.toList()) {
                // Only hard dependencies are checked; soft ones absent from current are skipped
                // later by visit.
                val missing = d.depends.filterNot { current.containsKey(it) }
                if (missing.isNotEmpty()) {
                    current.remove(d.id)
                    rejected += Unresolvable(
                        d,
                        "missing required ${if (missing.size == 1) "dependency" else "dependencies"}: " +
                            missing.joinToString(", "),
                    )
                    changed = true
                }
            }
        }

        // Pass 3 - cycle detection + topological order via DFS.
        val order = mutableListOf<ModuleDescriptor>()
        val done = mutableSetOf<String>()
        val inProgress = mutableSetOf<String>()
        val cyclic = mutableSetOf<String>()

        fun visit(id: String) {
            if (id in done || id in cyclic) return
            val d = current[id] ?: return
            // A failed add means id is still on the DFS stack, so the stack from id onward forms
            // the cycle; inProgress is a linked set, so it keeps visit order.
            if (!inProgress.add(id)) {
                // Reached a node we are inside - mark the whole stack cycle.
                val cycle = inProgress.dropWhile { it != id } + id
                cycle.forEach { cid ->
                    if (cyclic.add(cid)) {
                        // A module reached twice on cycles is rejected only once, since cyclic.add
                        // fails the second time.
                        current[cid]?.let { n ->
                            rejected += Unresolvable(n, "dependency cycle: ${cycle.joinToString(" -> ")}")
                        }
                    }
                }
                return
            }
            for (dep in d.depends + d.softDepends) visit(dep)
            inProgress.remove(id)
            // Cycle members are never added to order, so modules depending on them may already be
            // in it and are removed below.
            if (id !in cyclic && done.add(id)) order += d
        }

        for (id in current.keys.toList()) visit(id)

        // Modules depending on a cycle member end up unresolvable too (and absent from `order`).
        if (cyclic.isNotEmpty()) {
            // Only hard dependencies on cycle members reject a module; a soft dependency on one
            // keeps it in order. A dependant comes after its dependencies in order, so one pass
            // also rejects whatever hard-depends on a module rejected here.
            val blocked = cyclic.toMutableSet()
            val downstream = order.filter { d -> d.depends.any { it in blocked }.also { if (it) blocked += d.id } }
            downstream.forEach { rejected += Unresolvable(it, "depends on a module in a dependency cycle") }
            order.removeAll(downstream.toSet())
        }

        return ResolveResult(order, rejected)
    }
}
