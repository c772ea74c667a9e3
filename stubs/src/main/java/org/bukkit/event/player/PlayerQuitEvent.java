// Stand-in for the Paper API (not the real server): a player left the server.
package org.bukkit.event.player;

import org.bukkit.entity.Player;

public class PlayerQuitEvent extends PlayerEvent {
    private final String reason;

    public PlayerQuitEvent(Player player, String reason) {
        super(player, false);
        this.reason = reason;
    }

    public String getReason() { return reason; }
}
