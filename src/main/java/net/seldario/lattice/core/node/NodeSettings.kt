/*
 * Holds the node-wide configuration as one immutable data class: identity fields for the node,
 * group and region, plus nested sections for storage, mesh, metrics, watch, modules and license.
 * Every parameter has a default, so NodeSettings() with no arguments is already a complete
 * instance.
 */
package net.seldario.lattice.core.node

import net.seldario.lattice.api.config.Comment
import net.seldario.lattice.api.config.ConfigFile

@ConfigFile(name = "lattice")
@Comment("Node-level settings. Everything else is configured per module under config/.", "Keys you delete return to the default shown here.")
data class NodeSettings(
    @Comment("Unique name for this server. Must differ on every node in the network.")
    val nodeId: String = "node-01",
    @Comment("Logical group, used for config layering and routing. For example: lobby, survival.")
    val group: String = "default",
    @Comment("Deployment region. Mesh traffic prefers peers in the same region.")
    val region: String = "local",

    val storage: StorageSettings = StorageSettings(),
    val mesh: MeshSettings = MeshSettings(),
    val metrics: MetricsSettings = MetricsSettings(),
    val watch: WatchSettings = WatchSettings(),
    val modules: ModuleSettings = ModuleSettings(),
    val license: LicenseSettings = LicenseSettings()
)
