package com.ralveto.qstiles

import android.content.Context
import android.content.res.Configuration
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.ralveto.qstiles.settings.ModuleSettings
import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object QsOutline {
    private const val BORDER_KT = "androidx.compose.foundation.BorderKt"
    private val COLOUR_NAMES = listOf("qs_tile_container_bg_border_color")

    @Volatile
    private var coloursMode = -1
    @Volatile
    private var colours: Set<Long> = emptySet()
    @Volatile
    private var coloursRead = 0L
    private const val REREAD_MS = 3_000L
    private const val TRANSPARENT = 0L

    /** The panel's outline colours, cached per night mode for [REREAD_MS]. */
    private fun outlineColours(context: Context): Set<Long> {
        // A night-mode switch drops the cache at once, since the themed colours differ.
        val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        val now = SystemClock.uptimeMillis()
        if (mode == coloursMode && now - coloursRead < REREAD_MS) return colours
        val resources = context.resources
        // Resolved by name on the live theme; names the theme lacks are skipped.
        colours = COLOUR_NAMES.mapNotNullTo(mutableSetOf()) { name ->
            val id = resources.getIdentifier(name, "color", context.packageName)
            // Id 0 means the theme has no colour of that name.
            if (id == 0) null else ThemeLink.composeColor(resources.getColor(id, context.theme))
        }
        coloursMode = mode
        coloursRead = now
        return colours
    }

    /** Seconds between external provider reads once it last failed. */
    private const val FIRST_RETRY_SECONDS = 10L
    private const val MAX_RETRY_SECONDS = 60L

    /** The outline width from the settings provider; null leaves the stock outline. */
    @Volatile
    private var width: Float? = null

    @Volatile
    private var started = false
    private var retryDelay = FIRST_RETRY_SECONDS
    private var retryPending = false

    /** Settings reads run here, off the hooked thread; a daemon, so it never holds the process open. */
    private val worker = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "RalveToOutline").apply { isDaemon = true }
    }

    fun install(loader: ClassLoader): Int {
        var hooked = 0
        // The class is loaded without initialising it; if it is absent, forName throws out of
        // install.
        for (method in Class.forName(BORDER_KT, false, loader).declaredMethods) {
            if (!method.name.startsWith("border")) continue
            val slots = slotsOf(method.parameterTypes.map { it.name }) ?: continue
            XposedBridge.hookMethod(method, Widen(slots.first, slots.second))
            hooked++
        }
        return hooked
    }

    /** Width and colour argument slots of a border(Modifier, Float, Color, Shape) overload. */
    fun slotsOf(typeNames: List<String>): Pair<Int, Int>? {
        // In the JVM signature the Dp width is a float and the Color a long.
        if (typeNames.size != 4 || typeNames[0] != "androidx.compose.ui.Modifier" ||
            typeNames[1] != "float" || typeNames[2] != "long"
        ) return null
        if (!typeNames[3].endsWith("Shape")) return null
        return 1 to 2
    }

    private fun start(context: Context) {
        // Only the first call registers; later hooked calls return here immediately.
        if (started) return
        started = true
        worker.execute {
            try {
                context.contentResolver.registerContentObserver(
                    ModuleSettings.URI, false,
                    object : ContentObserver(Handler(Looper.getMainLooper())) {
                        override fun onChange(selfChange: Boolean) {
                            try {
                                // Reads are moved back onto the worker so the main looper never
                                // queries the provider.
                                worker.execute { read(context) }
                            } catch (t: Throwable) {
                                XposedBridge.log("RalveTo outline: change not read ($t)")
                            }
                        }
                    },
                )
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo outline: settings not watched ($t)")
            }
            // Runs whether or not the observer was registered, so a width is always fetched once.
            read(context)
        }
    }

    fun read(context: Context) {
        var provider: String? = null
        // Only the module's own provider is trusted; anything else counts as unanswered and is retried.
        val (size, owned) = runCatching {
            provider = context.packageManager
                .resolveContentProvider("com.ralveto.qstiles.settings", 0)?.packageName
            // A provider from any other package is treated as unanswered and retried.
            if (provider != "com.ralveto.qstiles") return@runCatching null to false
            val cursor = context.contentResolver.query(ModuleSettings.URI, null, null, null, null)
                ?: return@runCatching null to false
            // An empty cursor still counts as answered, with no stored value.
            cursor.use { if (it.moveToFirst()) it.getFloat(0) else null } to true
        }.getOrElse {
            XposedBridge.log("RalveTo outline: settings not read ($it)")
            null to false
        }
        val (resolved, retry) = outcome(provider, owned, size)
        width = resolved
        // An answered read resets the backoff to ten seconds.
        if (retry) retryLater(context) else retryDelay = FIRST_RETRY_SECONDS
    }

    /** The width to apply, and whether to ask again later. */
    fun outcome(owner: String?, answered: Boolean, stored: Float?): Pair<Float?, Boolean> =
        if (owner != "com.ralveto.qstiles" || !answered) null to true
        else ModuleSettings.outlineOverride(stored) to false

    /** One attempt at a time; the interval doubles up to a minute. */
    private fun retryLater(context: Context) {
        runCatching {
            // The return leaves retryLater, so a second failure while one attempt waits schedules
            // nothing.
            if (retryPending) return
            val delay = retryDelay
            // Delays run 10, 20, 40, then 60 seconds each time.
            retryDelay = (delay * 2).coerceAtMost(MAX_RETRY_SECONDS)
            worker.schedule(Runnable { retryPending = false; read(context) }, delay, TimeUnit.SECONDS)
            // Set only after scheduling succeeds, so a failed schedule leaves retries possible.
            retryPending = true
        }.onFailure { XposedBridge.log("RalveTo outline: retry not set ($it)") }
    }

    /**
     * The width and colour a matching border is drawn with.
     *
     * @param dp the configured width; zero or less keeps the stock width and hides the border
     * @param stock the stock width, carried by the request itself
     * @param colour the border's colour
     */
    fun outline(dp: Float, stock: Float, colour: Long): Pair<Float, Long> =
        if (dp <= 0f) stock to TRANSPARENT else dp to colour

    private fun application(): Context? =
        runCatching {
            Class.forName("android.app.ActivityThread").getMethod("currentApplication")
                .invoke(null) as? Context
        }.getOrNull()

    /** Rewrites matching borders; any failure leaves the border as it was. */
    private class Widen(private val widthSlot: Int, private val colourSlot: Int) : XC_MethodHook() {
        override fun beforeHookedMethod(param: MethodHookParam) {
            runCatching {
                // With no application yet, the border is left unchanged.
                val context = application() ?: return
                start(context)
                val setting = width ?: return
                val colour = param.args[colourSlot] as? Long ?: return
                // Only borders drawn in the panel's outline colours are rewritten.
                if (colour !in outlineColours(context)) return
                val drawn = param.args[widthSlot] as? Float ?: return
                val (resolvedSize, resolvedColour) = outline(setting, drawn, colour)
                // Replacing the arguments before the call makes the original border draw with
                // them.
                param.args[widthSlot] = resolvedSize
                param.args[colourSlot] = resolvedColour
            }
        }
    }
}
