// Stand-in for the Paper API (not the real server): an event a listener may cancel.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
