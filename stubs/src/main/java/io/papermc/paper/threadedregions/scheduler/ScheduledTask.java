// Stand-in for the Paper/Folia API (not the real server): a task on one of Folia's schedulers.
package io.papermc.paper.threadedregions.scheduler;

import org.bukkit.plugin.Plugin;

public interface ScheduledTask {
    Plugin getOwningPlugin();

    boolean isCancelled();

    void cancel();
}
