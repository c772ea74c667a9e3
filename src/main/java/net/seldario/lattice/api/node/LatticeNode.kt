package net.seldario.lattice.api.node

import java.nio.file.Path

import net.seldario.lattice.api.command.CommandRegistry
import net.seldario.lattice.api.data.DataSource
import net.seldario.lattice.api.event.EventBus
import net.seldario.lattice.api.host.HostServices
import net.seldario.lattice.api.mesh.Mesh
import net.seldario.lattice.api.metrics.Metrics
import net.seldario.lattice.api.module.ModuleDirectory
import net.seldario.lattice.api.placeholder.PlaceholderRegistry
import net.seldario.lattice.api.text.Theme
import net.seldario.lattice.api.tracking.Tracker

/**
 * The single instance an app receives. It exposes the node through one surface:
 * data, mesh, events, commands, host services, theme, the inter-app module
 * directory, placeholders, metrics, tracking and scheduling.
 */
public interface LatticeNode {

    /** The node's stable identity as text (`@Lobby#shard-2`). */
    public val nodeId: String

    /** The Lattice group the node belongs to. */
    public val group: String

    /** The host platform (`fabric`, `velocity`, `standalone`, ...). */
    public val platformId: String

    /** This node's own data folder. */
    public val dataRoot: Path

    /**
     * Persistent storage for the node.
     */
    public val data: DataSource
    /**
     * Cross-node messaging within the node's group.
     */
    public val mesh: Mesh
    /**
     * Event bus shared by every app on this node.
     */
    public val events: EventBus
    /**
     * Command registration surface for apps.
     */
    public val commands: CommandRegistry
    /**
     * Platform-specific services of the host named by platformId.
     */
    public val host: HostServices
    /**
     * Text styling shared by apps on this node.
     */
    public val theme: Theme

    /** Directory for inter-app modules. */
    public val modules: ModuleDirectory

    /** PlaceholderAPI-equivalent: expose data to any app's placeholder points. */
    public val placeholders: PlaceholderRegistry

    /** Node-embedded metrics. */
    public val metrics: Metrics

    /** State-change tracker — record events for other apps to consume. */
    public val tracker: Tracker

    /** Host-neutral scheduling (sync / async / repeating / delayed). */
    public val scheduler: Scheduler
}
