// Stand-in for the Paper API (not the real server): a player head's profile.
package io.papermc.paper.datacomponent.item;

import com.destroystokyo.paper.profile.PlayerProfile;

public record ResolvableProfile(PlayerProfile profile) {
    public static ResolvableProfile resolvableProfile(PlayerProfile profile) { return new ResolvableProfile(profile); }
}
