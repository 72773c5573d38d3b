package com.ralveto.qstiles

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class BoundedCacheTest {
    @Test
    fun leastRecentlyUsedValuesLeaveOnceTheBudgetIsPassed() {
        val cache = BoundedCache<String, Int>(100) { it.toLong() }
        cache.put("a", 60)
        cache.put("b", 30)
        cache.get("a")
        cache.put("c", 30)
        // Reading "a" made "b" the oldest, so "b" leaves.
        assertNull(cache.get("b"))
        assertEquals(60, cache.get("a"))
        assertEquals(90L, cache.bytes())

        // A value over the whole budget is not kept, and takes the old value under its key along.
        cache.put("a", 101)
        assertNull(cache.get("a"))
        assertEquals(30L, cache.bytes())
        // A new value under a key replaces the old one's size; an empty value still costs one.
        cache.put("c", 50)
        cache.put("z", 0)
        assertEquals(51L, cache.bytes())
        assertEquals(2, cache.count())
    }
}
