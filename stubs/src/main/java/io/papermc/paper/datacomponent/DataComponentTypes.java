// Stand-in for the Paper API (not the real server): the data components the project sets.
package io.papermc.paper.datacomponent;

import io.papermc.paper.datacomponent.item.ResolvableProfile;

public final class DataComponentTypes {
    public static final DataComponentType<ResolvableProfile> PROFILE = new DataComponentType<>("profile");

    private DataComponentTypes() {}
}
