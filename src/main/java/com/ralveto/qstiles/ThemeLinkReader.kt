package com.ralveto.qstiles

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import de.robv.android.xposed.XposedBridge
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/**
 * Lee el enlace de tema que publican los providers de Hex Next y lo aplica en System UI.
 *
 * Vigila varios orígenes a la vez (ver AUTHORITIES); el enlace activo es el que elige
 * ThemeLinkGuards.newest entre los leídos. Cada origen se valida por paquete y, si hay
 * huellas fijadas, por certificado firmante.
 *
 * Cada origen observado se relee al cambiar; además corre un scan de respaldo cada
 * SCAN_SECONDS. Una lectura fallida se reintenta con backoff.
 */
object ThemeLinkReader {
    /** Orígenes de enlace que vigila el reader. */
    private val AUTHORITIES = listOf(
        "com.ralveto.themer.module",
        "com.ralveto.themer.owner.module",
        "com.ralveto.themer.beta.module"
    )
    private const val MAX_CARD_PIXELS = 16_000_000L
    private const val MAX_CARD_EDGE = 2048
    /** Primer intervalo de reintento si falla la lectura. */
    private const val FIRST_RETRY_SECONDS = 10L
    /** Tope del reintento. */
    private const val MAX_RETRY_SECONDS = 300L
    /** Scan de respaldo: por si la observación no llega a tiempo. */
    private const val SCAN_SECONDS = 60L
    /**
    * SHA-256 de los certificados firmantes aceptados, separados por coma. Vacío confía sólo
    * por paquete.
    */
    private val PINNED_CERT_SHA256: Set<String> =
        ThemeLinkGuards.pins("bd71048c997b2ee05fa40d7bc29d5108c313119d927414d24d6cb335ad5edeec,4283fadffdade7c0fea18554c668a00e0226eb117c61addafcd2c4ede82c1e1c,a26961620af7963be2571f79613d2db84dd4f9b9c56828d723d43b1dea235212")

    /** Enlace publicado por el origen activo. */
    @Volatile
    var link: ThemeLink = ThemeLink.NONE
        private set

    /** Hooks instalados; se reportan al origen en cada lectura. */
    val installedHooks: MutableSet<String> =
        ConcurrentHashMap.newKeySet()

    /** Paquete del proceso enganchado; lo fija la entrada del módulo antes de instalar. */
    @Volatile var processPackage: String = ""

    /** Arte de tarjeta del origen activo, de día y de noche. */
    @Volatile var cardDay: Bitmap? = null; private set
    @Volatile var cardNight: Bitmap? = null; private set

    /** Imágenes del origen activo, cargadas como el arte de tarjeta. */
    @Volatile var settingsBgDay: Bitmap? = null; private set
    @Volatile var settingsBgNight: Bitmap? = null; private set
    @Volatile var settingsHeaderDay: Bitmap? = null; private set
    @Volatile var settingsHeaderNight: Bitmap? = null; private set
    @Volatile var lockClockArt: Bitmap? = null; private set
    @Volatile var lockPinBtn: Bitmap? = null; private set
    @Volatile var lockPatternDot: Bitmap? = null; private set
    @Volatile var lockFingerprint: Bitmap? = null; private set
    @Volatile var lockIconLocked: Bitmap? = null; private set
    @Volatile var lockIconUnlocked: Bitmap? = null; private set

    /** Texturas de barra del origen activo: referencias y las imágenes por sha. */
    @Volatile private var trackRefs = BarTrackRefs()
    @Volatile private var tracks: Map<String, Bitmap> = emptyMap()

    /** Se invocan en el main thread cuando cambia el enlace. */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    /** Fuentes del origen activo por nombre; un fallo también queda guardado. */
    private val fonts = ConcurrentHashMap<String, java.util.Optional<Typeface>>()

    private val main = Handler(Looper.getMainLooper())
    /**
     * A single thread serializes every read and scan. Being a daemon, it does not keep the process
     * alive.
     */
    internal val worker = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "RalveToLink").apply { isDaemon = true }
    }
    /**
     * These collections are used only on the worker thread: scans, reads, retries and the unlock
     * and observer callbacks all run there.
     */
    private val links = HashMap<String, ThemeLink>()
    // authorities con un observer ya registrado: se evita duplicarlo en cada scan
    private val watched = HashSet<String>()
    // ausencias pendientes de confirmar, para no tirar un link por un parpadeo
    private val missing = HashSet<String>()
    // referencias de textura de barra por origen
    private val refs = HashMap<String, BarTrackRefs>()
    // Siguiente delay de reintento por origen; una lectura correcta lo reinicia.
    private val retryDelays = HashMap<String, Long>()
    // Retry por origen agendado. Se limpia antes de leer, de modo que el siguiente fallo puede volver a programar su relectura.
    private val retrying = HashSet<String>()
    @Volatile private var started = false
    /**
     * The authority of the current winner; null means stock System UI is shown.
     */
    @Volatile private var source: String? = null
    /** The winner's link as read, before card art is checked against the decoded pictures. */
    private var readLink: ThemeLink? = null

    /** Registra un oyente de cambios; cada uno corre en el main thread, en su propio try. */
    fun addChangeListener(listener: () -> Unit) {
        listeners.add(listener)
    }

    /** Vuelve a consultar el origen activo, para que vea los hooks recién instalados. */
    fun reportNewHooks(context: Context) {
        val auth = source ?: return
        val app = context.applicationContext ?: context
        try { worker.execute { load(app, auth) } } catch (t: Throwable) {
            XposedBridge.log("RalveTo link: hooks not reported ($t)")
        }
    }

    /**
     * La textura de barra del origen activo; null es la barra de serie. Con [exact] sólo vale la
     * del modo pedido; si no, falta una y se usa la del otro modo.
     */
    internal fun barTrack(kind: QsBars.Kind, night: Boolean, exact: Boolean = false): Bitmap? {
        val refs = trackRefs
        val sha = refs.ref(kind, night) ?: (if (exact) null else refs.ref(kind, !night)) ?: return null
        return tracks[sha]?.takeIf { !it.isRecycled }
    }

    /** Una fuente que sirve el origen activo de confianza, guardada por nombre; null ante cualquier fallo. */
    fun loadFont(context: Context, file: String): Typeface? {
        val auth = source ?: return null
        return fonts.getOrPut("$auth/$file") {
            java.util.Optional.ofNullable(try {
                context.contentResolver.takeIf { providerTrusted(context.packageManager, auth) }
                    ?.openFileDescriptor(Uri.parse("content://$auth/fonts/$file"), "r")
                    ?.use { Typeface.Builder(it.fileDescriptor).build() }
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo link: font $file not loaded ($t)")
                null
            })
        }.orElse(null)
    }

    /** Arranca la vigilancia (idempotente). */
    fun start(context: Context) {
        if (started) return
        started = true
        // The application context is preferred, falling back to the given one when it is null.
        val app = context.applicationContext ?: context
        worker.execute { scan(app) }
        lookAtUnlock(app)
    }

    // Antes del primer desbloqueo los providers pueden no responder; al desbloquear se
    // repite la pasada, sin confirmar ausencias.
    private fun lookAtUnlock(context: Context) {
        try {
            val um = context.getSystemService(UserManager::class.java) ?: return
            // If the user is already unlocked, the regular scan is enough and no receiver is
            // registered.
            if (um.isUserUnlocked) return
            context.registerReceiver(object : BroadcastReceiver() {
                override fun onReceive(c: Context, intent: Intent) {
                    // Unregistering first makes the receiver fire only once.
                    try { context.unregisterReceiver(this) } catch (_: Throwable) {}
                    // This pass does not count absences, since providers may not have answered
                    // before unlock.
                    try { worker.execute { look(context, timed = false) } } catch (t: Throwable) {
                        XposedBridge.log("RalveTo link: unlock look not run ($t)")
                    }
                }
            }, IntentFilter(Intent.ACTION_USER_UNLOCKED), null, main, Context.RECEIVER_NOT_EXPORTED)
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo link: unlock not watched ($t)")
        }
    }
    /** Una pasada y agenda la siguiente, también si la pasada falla. */
    private fun scan(context: Context) {
        // The finally block keeps the scan chain going even if a pass throws.
        try { look(context) } finally {
            try {
                worker.schedule({ scan(context) }, SCAN_SECONDS, TimeUnit.SECONDS)
            } catch (t: Throwable) {
                XposedBridge.log("RalveTo link: next look not set ($t)")
            }
        }
    }
    /** Registra providers firmados, confirma paquetes ausentes y lee los orígenes que aún no tienen enlace. */
    internal fun look(context: Context, timed: Boolean = true) {
        try {
        val pm = context.packageManager
        var changed = false
        if (timed) {
            // Una ausencia de paquete debe repetirse en dos pasadas para olvidar su enlace.
            val goneNow = watched
                .filterTo(HashSet(), { it in links && packageGone(pm, it) })
            goneNow.forEach { auth ->
                if (auth in missing) {
                    if (forget(auth)) {
                        changed = true
                    }
                }
            }
            // Replacing the set, rather than adding to it, means a package that comes back in
            // between starts the count over.
            missing.clear()
            missing += goneNow
        }
        val eligible = ArrayList<String>()
        for (auth in AUTHORITIES) {
            // Sources that are already watched and linked are left out, so a scan never rereads
            // them. Their updates come through the observer.
            val trusted = !(auth in watched && auth in links) && try {
                providerTrusted(pm, auth)
            } catch (_: Throwable) {
                false
            }
            if (trusted) {
                eligible.add(auth)
            }
        }
        for (auth in ThemeLinkGuards.toWatch(
            AUTHORITIES, eligible, watched, PINNED_CERT_SHA256.isNotEmpty()
        )) {
            watch(context, auth)
        }
        for (auth in eligible) {
            // Reads are skipped while a retry is pending, so a scan and the backoff never both
            // read the same source.
            if (auth in watched && auth !in links && auth !in retrying) {
                if (read(context, auth)) {
                    changed = true
                }
            }
        }
        if (changed) {
            show(context)
        }
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo link: not connected ($t)")
        }
    }

    /** Observa el origen; cada fallo queda atrapado. El ContentObserver corre en el main
     *  thread, la lectura se mueve al worker. */
    private fun watch(context: Context, auth: String): Boolean {
        try {
            val cr = context.contentResolver
            // Descendants are included, so a change under any path of the authority triggers a
            // reread.
            cr.registerContentObserver(Uri.parse("content://$auth/"), true, object : ContentObserver(main) {
                override fun onChange(selfChange: Boolean) { try { worker.execute { load(context, auth) } } catch (t: Throwable) { XposedBridge.log("RalveTo link: change not read ($t)") } }
            })
            watched.add(auth)
            return true
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo link: $auth not connected ($t)")
            return false
        }
    }

    private fun forget(auth: String): Boolean {
        retryDelays -= auth
        // Returns true only when a link was actually removed, which is when a repaint is needed.
        return links.remove(auth) != null
    }

    /**
     * Only a missing package counts as gone. Any other error counts as present, so a transient
     * failure cannot drop a link.
     */
    private fun packageGone(pm: PackageManager, auth: String): Boolean = try {
        pm.getPackageInfo(ThemeLinkGuards.providerPackage(auth), PackageManager.PackageInfoFlags.of(0))
        false
    } catch (_: PackageManager.NameNotFoundException) {
        true
    } catch (_: Throwable) {
        false
    }

    /** Lee el origen y, si la lectura salió bien, repinta. Llamado desde el worker. */
    internal fun load(context: Context, auth: String) {
        if (read(context, auth)) show(context)
    }

    /** Lee un provider. True si dejó un enlace para el origen. Una falla por origen queda aislada y programa su relectura. */
    private fun read(context: Context, auth: String): Boolean = try {
        val pm = context.packageManager
        if (!providerTrusted(pm, auth)) {
            // If the package is gone, the backoff is dropped instead of retried. A package that is
            // present but fails the trust check keeps retrying.
            if (packageGone(pm, auth)) retryDelays -= auth else retryLater(context, auth)
            false
        } else {
        val uri = Uri.parse("content://$auth/config")
        val c = context.contentResolver.query(
            uri, null, "hooks=${ThemeLinkGuards.report(installedHooks, 10)}", null, null
        ) ?: run { retryLater(context, auth); return false }
        val parsed = c.use {
            // An empty cursor still stores ThemeLink.NONE and counts as a result, with no bar tracks.
            if (!it.moveToFirst()) ThemeLink.NONE.also { _ -> refs -= auth }
            else linkOf(it).also { _ -> refs[auth] = BarTrackRefs.read { key -> it.columnText(key) } }
        }
        // A good read resets the backoff for this source.
        retryDelays -= auth
        links[auth] = parsed
        true }
    } catch (t: Throwable) {
        XposedBridge.log("RalveTo link: read failed ($t)")
        retryLater(context, auth)
        false
    }

    /**
     * La fila de config, ya posicionada, como enlace. Missing columns default to version 0, alpha
     * 255 (clamped to 0..255), tile colours on, and 0 for the rest.
     */
    internal fun linkOf(c: Cursor) = ThemeLink(
        version = c.getColumnIndex("version").takeIf { i -> i >= 0 }?.let(c::getLong) ?: 0L,
        iconsOnDark = ThemeLink.dayNight(c.columnInt("sb_on_dark_day"), c.columnInt("sb_on_dark_night")),
        iconsOnLight = ThemeLink.dayNight(c.columnInt("sb_on_light_day"), c.columnInt("sb_on_light_night")),
        cardArt = c.columnInt("card_art") == 1,
        cardAlpha = c.getColumnIndex("card_alpha").takeIf { i -> i >= 0 }
            ?.let(c::getInt)?.coerceIn(0, 255) ?: 255,
        tileColours = c.getColumnIndex("tile_colours").takeIf { i -> i >= 0 }
            ?.let { i -> c.getInt(i) != 0 } ?: true,
        // el color del texto del reproductor, de día y de noche
        mediaText = ThemeLink.dayNight(c.columnInt("media_text_day"), c.columnInt("media_text_night")),
        enhancements = EnhancementLink.parse(c.columnText("enhancements")),
        barFlatIcons = c.columnInt("bar_flat_icons") == 1,
        appTileArt = c.columnText("app_tile_art"),
        appTileRules = c.columnText("app_tile_rules") ?: "",
        originalStatusArt = c.columnText("original_status_art")?.let(OriginalStatusArt::names) ?: emptySet(),
        nativePanel = c.columnInt("native_panel") == 1,
        nativeVolume = c.columnInt("native_volume") == 1,
        nativeLock = c.columnInt("native_lock") == 1,
        qsVolumePackDesign = c.columnInt("qs_volume_pack_design") == 1,
        qsVolumeBar = c.columnStops("qs_volume_bar"),
        qsBrightnessBar = c.columnStops("qs_brightness_bar"),
        popupBar = c.columnStops("popup_bar"),
        qsTiles = c.columnStops("qs_tiles"),
        qsTilesOff = c.columnStops("qs_tiles_off"),
        qsTileRadial = c.columnInt("qs_tile_radial") == 1,
        qsTileOffRadial = c.columnInt("qs_tile_off_radial") == 1,
        altBrightnessBar = c.columnInt("alt_brightness_bar") == 1,
        altBrightnessFullPanel = c.columnInt("alt_brightness_full_panel") == 1,
        altBrightnessUnfilled = ThemeLink.dayNight(
            c.columnInt("alt_brightness_unfilled_day"), c.columnInt("alt_brightness_unfilled_night")
        ),
        altBrightnessThicknessDp = c.getColumnIndex("alt_brightness_thickness_dp").takeIf { i -> i >= 0 }
            ?.let(c::getFloat) ?: 0f,
        usesGlyphArt = c.columnInt("uses_glyph_art") == 1,
        themesQsDetails = c.columnInt("themes_qs_details") == 1,
        cardOutline = CardOutlineStyle.read { key ->
            c.getColumnIndex(key).takeIf { i -> i >= 0 && !c.isNull(i) }?.let(c::getInt)
        },
        qsHeader = ThemeLink.dayNight(c.columnInt("qs_header_day"), c.columnInt("qs_header_night")),
        notificationGlyphs = ThemeLink.dayNight(
            c.columnInt("notification_glyphs_day"), c.columnInt("notification_glyphs_night")
        ),
        notificationBadges = ThemeLink.dayNight(
            c.columnInt("notification_badges_day"), c.columnInt("notification_badges_night")
        ),
    )

    private fun Cursor.columnInt(name: String): Int =
        getColumnIndex(name).takeIf { it >= 0 }?.let(::getInt) ?: 0

    private fun Cursor.columnText(name: String): String? =
        getColumnIndex(name).takeIf { it >= 0 && !isNull(it) }?.let(::getString)

    /** Stops de día y de noche, cada uno una lista de colores separada por comas. */
    private fun Cursor.columnStops(name: String): ThemeLink.Stops? {
        fun colours(key: String) = columnText(key)?.split(',')
            ?.mapNotNull { c -> c.trim().toLongOrNull()?.toInt() } ?: emptyList()
        val day = colours("${name}_day")
        val night = colours("${name}_night")
        return if (day.isEmpty() && night.isEmpty()) null else ThemeLink.Stops(day, night)
    }

    private fun show(context: Context) {
        try {
            val winner = ThemeLinkGuards.newest(AUTHORITIES, links) ?: run {
                // Stock is already shown, so there is nothing to clear and no change to announce.
                if (source == null) return
                link = ThemeLink.NONE
                cardDay = null
                cardNight = null
                pictures(context, null)
                trackRefs = BarTrackRefs()
                tracks = emptyMap()
                source = null
                readLink = null
                fonts.clear()
                AppTileArt.clear()
                XposedBridge.log("RalveTo link: no Hex Next build left, stock System UI")
                notifyChanged()
                return
            }
            val sourceTrusted = providerTrusted(context.packageManager, winner.first)
            val wanted = refs[winner.first]?.takeIf { sourceTrusted } ?: BarTrackRefs()
            // If the same source and the same link win again, the card images and pictures are not
            // decoded a second time. The link as read is compared, since the shown one may have
            // card art switched off.
            if (winner.first == source && winner.second == readLink && wanted == trackRefs) return
            val trusted = winner.second.cardArt && sourceTrusted
            // arte de tarjeta: el origen trae card_day.png (día) y card_night.png (noche).
            // Si falta el de noche, usa el de día. Acotados en tamaño. Llamado desde el worker.
            val d = if (trusted) bitmap(context, winner.first, "card_day.png") else null
            // A missing night image falls back to the day one, and on the next line a missing day
            // image falls back to night.
            val n = if (!trusted) null else bitmap(context, winner.first, "card_night.png") ?: d
            cardDay = d ?: n; cardNight = n
            val auth = winner.first
            pictures(context, auth.takeIf { sourceTrusted })
            tracks = wanted.pictures(if (auth == source) tracks else emptyMap()) { sha -> track(context, auth, sha) }
            trackRefs = wanted
            if (auth != source) fonts.clear()
            source = winner.first
            readLink = winner.second
            // Card art is reported only if at least one image actually decoded.
            link = winner.second.copy(cardArt = winner.second.cardArt && (d != null || n != null))
            XposedBridge.log("RalveTo link: version ${link.version}, status bar ${link.iconsOnDark != null || link.iconsOnLight != null}, card art ${link.cardArt}")
            AppTileArt.load(context, auth, link, sourceTrusted)
            notifyChanged()
        } catch (t: Throwable) {
            XposedBridge.log("RalveTo link: not shown ($t)")
        }
    }

    /** Corre cada oyente en el main thread, cada uno en su propio try. */
    private fun notifyChanged() {
        main.post {
            for (listener in listeners) {
                try { listener() } catch (t: Throwable) { XposedBridge.log("RalveTo link: refresh failed ($t)") }
            }
        }
    }

    /** Las imágenes del origen [auth] (null: ninguna), leídas como card_day.png. */
    private fun pictures(context: Context, auth: String?) {
        fun load(name: String) = if (auth == null) null else bitmap(context, auth, name)
        settingsBgDay = load("settings_bg_day.png")
        settingsBgNight = load("settings_bg_night.png")
        settingsHeaderDay = load("settings_header_day.png")
        settingsHeaderNight = load("settings_header_night.png")
        lockClockArt = load("lock_clock.png")
        lockPinBtn = load("lock_pin_button.png")
        lockPatternDot = load("lock_pattern_dot.png")
        lockFingerprint = load("lock_fingerprint.png")
        lockIconLocked = load("lock_icon_locked.png")
        lockIconUnlocked = load("lock_icon_unlocked.png")
    }

    /** Una textura de barra del origen, aceptada sólo si BarTrackArt la valida contra su sha. */
    private fun track(context: Context, auth: String, sha: String): Bitmap? = try {
        context.contentResolver.openInputStream(Uri.parse("content://$auth/tracks/$sha"))
            ?.use { BarTrackArt.decode(sha, it) }
    } catch (t: Throwable) {
        XposedBridge.log("RalveTo link: bar track not read ($t)")
        null
    }

    /** Agenda una relectura del origen, una a la vez, con backoff que se duplica hasta
     *  MAX_RETRY_SECONDS. Una lectura correcta reinicia el backoff. */
    private fun retryLater(context: Context, auth: String) { try {
        if (auth !in retrying) {
            val delay = retryDelays[auth] ?: FIRST_RETRY_SECONDS
            // The current delay is used and the doubled one is stored for next time. Waits go 10,
            // 20, 40, 80, 160, then 300 from then on, since 320 is capped to 300.
            retryDelays[auth] = (delay * 2).coerceAtMost(MAX_RETRY_SECONDS)
            worker.schedule({
                // The mark is cleared before reading, so a failing load can schedule the next
                // retry.
                retrying.remove(auth)
                load(context, auth)
            }, delay, TimeUnit.SECONDS)
            // This runs on the single worker, so the scheduled task cannot clear the mark before
            // it is set. If schedule throws, the mark is never set and a later failure can try
            // again.
            retrying.add(auth)
        }
    } catch (t: Throwable) {
        XposedBridge.log("RalveTo link: retry not set ($t)")
    } }

    private fun providerTrusted(pm: PackageManager, auth: String): Boolean {
        // The authority must resolve to the package expected for it, so another app claiming the
        // same authority is rejected.
        val info = pm.resolveContentProvider(auth, PackageManager.ComponentInfoFlags.of(0)) ?: return false
        return info.packageName == ThemeLinkGuards.providerPackage(auth) &&
            signatureTrusted(pm, info.packageName)
    }

    private fun signatureTrusted(pm: PackageManager, packageName: String): Boolean {
        if (PINNED_CERT_SHA256.isEmpty()) return true
        return try {
            val signingInfo = pm.getPackageInfo(
                packageName, PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong())
            ).signingInfo
            // Each signer is hashed as lowercase hex SHA-256. A null signingInfo or signer list is
            // rejected.
            signingInfo?.apkContentsSigners?.let { signers ->
                ThemeLinkGuards.certsTrusted(PINNED_CERT_SHA256, signers.map { signer ->
                    MessageDigest.getInstance("SHA-256").digest(signer.toByteArray())
                        .joinToString("") { b -> "%02x".format(b) }
                }.toSet())
            } ?: false
        } catch (_: Throwable) { false }
    }

    /** Decodifica una imagen del provider, acotada al techo. Llamado desde el worker. */
    private fun bitmap(context: Context, auth: String, name: String): Bitmap? { return try {
        val uri = Uri.parse("content://$auth/$name")
        // The bounds pass reads only the dimensions, so an oversized image is rejected before any
        // pixels are allocated.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val width = opts.outWidth
        val height = opts.outHeight
        if (!ThemeLinkGuards.boundsAccepted(width, height, MAX_CARD_PIXELS)) return null
        val longestEdge = maxOf(width, height)
        val dec = BitmapFactory.Options().apply {
            // The image is subsampled based on its longest edge against MAX_CARD_EDGE.
            inSampleSize = ThemeLinkGuards.sampleSize(longestEdge, MAX_CARD_EDGE)
        }
        // The stream is opened again because the bounds pass has already consumed the first one.
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, dec) }
    } catch (_: Throwable) { null } }
}
