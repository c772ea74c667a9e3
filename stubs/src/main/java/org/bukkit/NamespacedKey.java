// Stand-in for the Paper API (not the real server): a "namespace:key" name.
package org.bukkit;

public record NamespacedKey(String namespace, String key) {
    /**
     * This accepts "/" in the namespace, which Bukkit allows only in the key.
     */
    private static final java.util.regex.Pattern VALID = java.util.regex.Pattern.compile("[a-z0-9_.\\-/]+");

    public NamespacedKey {
        if (!VALID.matcher(namespace).matches() || !VALID.matcher(key).matches()) {
            throw new IllegalArgumentException("Invalid key: " + namespace + ":" + key);
        }
    }

    @Override public String toString() { return namespace + ":" + key; }
}
