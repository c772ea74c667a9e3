// Stand-in for the Paper API (not the real server): a task handed to the Bukkit scheduler.
package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

public interface BukkitTask {
    Plugin getOwner();

    boolean isCancelled();

    void cancel();
}
