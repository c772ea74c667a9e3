// Stand-in for the Paper/Folia API (not the real server): tasks that follow one player. A player who
// has left runs the retired callback instead, and nothing is scheduled.
package io.papermc.paper.threadedregions.scheduler;

import java.util.function.Consumer;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class EntityScheduler {
    private final Server server;
    private final Player player;

    public EntityScheduler(Server server, Player player) {
        this.server = server;
        this.player = player;
    }

    public ScheduledTask run(Plugin plugin, Consumer<ScheduledTask> task, Runnable retired) {
        if (!player.isOnline()) {
            if (retired != null) retired.run();
            return null;
        }
        // This uses the global region, not the player's region.
        return server.getGlobalRegionScheduler().run(plugin, task);
    }
}
