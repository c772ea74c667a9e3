// Stand-in for the Paper API (not the real server): a loaded world, known by name.
package org.bukkit;

public record World(String getName) {}
