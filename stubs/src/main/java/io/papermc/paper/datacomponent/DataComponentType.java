// Stand-in for the Paper API (not the real server): a kind of data an item stack can carry.
package io.papermc.paper.datacomponent;

public final class DataComponentType<T> {
    private final String key;

    DataComponentType(String key) { this.key = key; }

    @Override public String toString() { return "minecraft:" + key; }
}
