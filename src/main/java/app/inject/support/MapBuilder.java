package app.inject.support;

import dagger.internal.DaggerCollections;

import java.util.Collections;
import java.util.Map;

/**
 * A builder that collects key-value pairs and returns them as an unmodifiable map.
 */
public final class MapBuilder<K, V> {

    private final Map<K, V> map;

    private MapBuilder(final int expectedSize) {
        this.map = DaggerCollections.newLinkedHashMapWithExpectedSize(expectedSize);
    }

    /**
     * Creates a new, empty builder.
     *
     * @param expectedSize passed on when creating the backing map.
     * @return a new empty builder.
     */
    public static <K, V> MapBuilder<K, V> withExpectedSize(final int expectedSize) {
        return new MapBuilder<K, V>(expectedSize);
    }

    /** Adds the given {@code key} and {@code value} to the builder. */
    public MapBuilder<K, V> put(final K key, final V value) {
        // A repeated key replaces the earlier value.
        this.map.put(key, value);
        return this;
    }

    /** Returns an unmodifiable map containing the elements of the builder. */
    public Map<K, V> build() {
        // An empty builder returns Collections.emptyMap() rather than a view of the backing map.
        if (this.map.size() == 0) return Collections.emptyMap();
        // This is a view, not a copy, so later puts on this builder show through the returned map.
        return Collections.unmodifiableMap(this.map);
    }
}
