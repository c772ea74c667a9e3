// Stand-in for the Paper API (not the real server): marks a class holding event handlers.
package org.bukkit.event;

public interface Listener {}
