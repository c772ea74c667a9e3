// Stand-in for the Paper API (not the real server): one named property of a profile, such as textures.
package com.destroystokyo.paper.profile;

public record ProfileProperty(String name, String value) {}
