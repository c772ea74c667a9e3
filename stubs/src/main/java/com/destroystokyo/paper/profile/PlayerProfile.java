// Stand-in for the Paper API (not the real server): a game profile by id, with its properties by name.
package com.destroystokyo.paper.profile;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class PlayerProfile {
    private final UUID id;
    private final Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    public PlayerProfile(UUID id) { this.id = id; }

    public UUID getId() { return id; }

    public void setProperty(ProfileProperty property) { properties.put(property.name(), property); }

    public ProfileProperty getProperty(String name) { return properties.get(name); }
}
