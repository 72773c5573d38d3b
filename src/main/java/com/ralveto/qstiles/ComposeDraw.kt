/*
 * Looks up Compose drawing objects by reflection: it takes a draw scope's packed size, follows the
 * scope's draw context to its canvas, and unwraps the platform Canvas and Paint. Every lookup
 * result per class, including a failed one, is cached in a PerClass. Every reflective call runs
 * inside read, so any failure yields null.
 */
package com.ralveto.qstiles

import android.graphics.Canvas
import android.graphics.Paint
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

/**
 * Reaches Compose drawing internals by reflection, remembering per class what
 * was found (or that nothing was).
 */
object ComposeDraw {
    /**
     * The lookup runs once per class in the usual case; a throwing or null result is stored as an
     * empty Optional, so later calls skip the search.
     */
    private class PerClass<out T>(private val find: (Class<*>) -> T) {
        private val found = ConcurrentHashMap<Class<*>, Optional<@UnsafeVariance T & Any>>()

        operator fun get(type: Class<*>): T {
            val cached = found[type]
                ?: Optional.ofNullable(runCatching { find(type) }.getOrNull()).let { published ->
                    found.putIfAbsent(type, published) ?: published
                }
            return cached.orElse(null)
        }
    }

    /** The first parameterless instance method matching, scanning up the hierarchy. */
    private fun method(type: Class<*>?, accept: (Method) -> Boolean): Method? {
        var current = type
        // Stops before Object, so methods declared only there are never matched.
        while (current != null && current != Any::class.java) {
            current.declaredMethods.firstOrNull { method ->
                method.parameterCount == 0 && !Modifier.isStatic(method.modifiers) && accept(method)
            }?.also { it.isAccessible = true }?.let { return it }
            current = current.superclass
        }
        return null
    }

    /** Reads the first instance field of type [of], else the first getter returning one. */
    private fun reader(type: Class<*>, of: Class<*>): ((Any) -> Any?)? {
        var current = type
        while (current != Any::class.java) {
            val field = current.declaredFields.firstOrNull { it.type == of && !Modifier.isStatic(it.modifiers) }
            if (field != null) {
                field.isAccessible = true
                return { field.get(it) }
            }
            // The loop also ends when superclass is null, as for interfaces.
            current = current.superclass ?: break
        }
        // Used only when no field of the exact type exists in the hierarchy; the getter may return
        // a subtype.
        return method(type) { of.isAssignableFrom(it.returnType) }?.let { getter -> { getter.invoke(it) } }
    }

    /**
     * Linkage errors from missing classes are caught as well, so callers see null instead of a
     * crash.
     */
    private inline fun <R> read(block: () -> R): R? =
        try {
            block()
        } catch (_: ReflectiveOperationException) {
            null
        } catch (_: RuntimeException) {
            null
        } catch (_: LinkageError) {
            null
        }

    private val sizes = PerClass { type ->
        method(type) { it.name.startsWith("getSize") && it.returnType == Long::class.javaPrimitiveType }
    }
    private val contexts = PerClass { type -> method(type) { it.name == "getDrawContext" } }
    private val canvases = PerClass { type -> method(type) { it.name == "getCanvas" } }
    private val paints = PerClass { type -> reader(type, Paint::class.java) }
    private val natives = PerClass { type -> reader(type, Canvas::class.java) }

    fun size(scope: Any): Long? = read { (sizes[scope.javaClass]?.invoke(scope) as? Long) }

    /**
     * Two cached lookups: scope class to getDrawContext, then the context's own class to
     * getCanvas.
     */
    fun canvas(scope: Any): Any? = read {
        val context = contexts[scope.javaClass]?.invoke(scope) ?: return@read null
        canvases[context.javaClass]?.invoke(context)
    }

    fun nativePaint(paint: Any): Paint? =
        paint as? Paint ?: read { paints[paint.javaClass]?.invoke(paint) as? Paint }

    fun nativeCanvas(canvas: Any): Canvas? =
        canvas as? Canvas ?: read { natives[canvas.javaClass]?.invoke(canvas) as? Canvas }
}
