/*
 * Stores values in an access-ordered LinkedHashMap, so iteration starts at the least recently used
 * entry. Each put adds the value's size to a running total and evicts from the oldest end until
 * the total fits maxBytes. All methods synchronize on the cache.
 */
package com.ralveto.qstiles

/**
 * Minimal thread-safe byte-budgeted LRU.
 */
internal class BoundedCache<K : Any, V : Any>(
    private val maxBytes: Long,
    private val sizeOf: (V) -> Long,
) {
    /**
     * The true flag gives access order, so even get reorders the map, which is why it is
     * synchronized too.
     */
    private val entries = LinkedHashMap<K, Entry<V>>(16, 0.75f, true)
    private var bytes = 0L

    @Synchronized
    fun get(key: K): V? = entries[key]?.value

    @Synchronized
    fun put(key: K, value: V) {
        // A size of zero or less counts as 1, so every entry uses some budget.
        val entrySize = sizeOf(value).coerceAtLeast(1)
        entries.remove(key)?.let { bytes -= it.bytes }
        // A value larger than the whole budget is not stored, and any old value under that key is
        // already removed. For example, with maxBytes 100 and a 60-byte entry, putting a 50-byte
        // one makes 110 and evicts the 60.
        if (entrySize > maxBytes) return
        entries[key] = Entry(value, entrySize)
        bytes += entrySize
        val iterator = entries.entries.iterator()
        while (bytes > maxBytes && iterator.hasNext()) {
            bytes -= iterator.next().value.bytes
            iterator.remove()
        }
    }

    @Synchronized
    fun count(): Int = entries.size

    @Synchronized
    fun bytes(): Long = bytes

    private class Entry<V>(val value: V, val bytes: Long)
}
