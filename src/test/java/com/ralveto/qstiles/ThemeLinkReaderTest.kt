/*
 * Tests ThemeLinkReader in three ways. A companion that owns its authority and serves a row, but
 * whose signer is not pinned, leaves the link stock. linkOf turns one cursor row into a ThemeLink,
 * column kind by column kind. A shown change reaches every change listener on the main thread,
 * even after an earlier listener throws. A provider serving one fixed row sets up the first test,
 * as does a package manager shadow that answers the flags form of the provider lookup.
 */
package com.ralveto.qstiles

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager

/** A companion's config provider: one full row, as a trusted build would publish it. */
class CompanionConfigProvider : ContentProvider() {
    override fun onCreate() = true
    /**
     * Whatever the query, the answer is the same single row: version 9, card_alpha 120,
     * native_lock 1.
     */
    override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
        MatrixCursor(arrayOf("version", "card_alpha", "native_lock")).apply { addRow(arrayOf<Any>(9, 120, 1)) }
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
}

/**
 * Robolectric's package manager answers only the int form of resolveContentProvider; the reader
 * asks with ComponentInfoFlags (API 33), answered here from the same installed packages.
 */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class ProviderLookupPackageManager : ShadowApplicationPackageManager() {
    /**
     * The flags form is routed to the int form the base shadow already answers; flags.value is a
     * Long, cut to an int.
     */
    @Implementation(minSdk = 33)
    protected fun resolveContentProvider(name: String, flags: PackageManager.ComponentInfoFlags): ProviderInfo? =
        resolveContentProvider(name, flags.value.toInt())
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ProviderLookupPackageManager::class])
class ThemeLinkReaderTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Test
    fun companionWithAnUnpinnedCertificateGivesNoLink() {
        // The companion package owns its authority and serves a row, but its signer is not pinned.
        val provider = ProviderInfo().apply {
            authority = "com.ralveto.themer.module"
            packageName = "com.ralveto.themer"
            name = CompanionConfigProvider::class.java.name
            applicationInfo = ApplicationInfo().apply { packageName = "com.ralveto.themer" }
        }
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.ralveto.themer"
            applicationInfo = provider.applicationInfo
            providers = arrayOf(provider)
            // The signer is set through Robolectric's SigningInfo shadow, since that is what the
            // reader's check reads.
            signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0a0b0c0d"))) }
        })
        // The provider is created under the companion's authority, so a query to that authority
        // reaches it.
        Robolectric.buildContentProvider(CompanionConfigProvider::class.java).create(provider)
        // Confirms that the lookup names the companion, so the stock link below comes from the
        // signer check and not from a provider that could not be found.
        assertEquals("com.ralveto.themer", app.packageManager
            .resolveContentProvider(provider.authority, PackageManager.ComponentInfoFlags.of(0))?.packageName)

        loadPackage("com.android.systemui")
        hostCall(app, "onCreate")
        // A pass after the start's own, in case an earlier test already started the reader.
        ThemeLinkReader.worker.submit { ThemeLinkReader.look(app) }.get()
        idleMain()
        // assertSame, because the reader keeps the shared NONE instance itself rather than an
        // equal copy.
        assertSame(ThemeLink.NONE, ThemeLinkReader.link)
    }

    @Test
    fun configRowGivesEachKindOfField() {
        // One row with each kind of column: a long, an int flag, int colours, colour stops as
        // comma text with an empty night column, a name list, a JSON object, and card outline
        // fields.
        val row = mapOf<String, Any>(
            "version" to 12L,
            "native_lock" to 1,
            "notification_glyphs_day" to 0xFF112233.toInt(), "notification_glyphs_night" to 0xFF445566.toInt(),
            "qs_tiles_day" to "-16711936, 4294901760", "qs_tiles_night" to "",
            "original_status_art" to "stat_sys_wifi_signal_4,stat_sys_signal_3",
            "enhancements" to """{"active":true,"accentDay":-65536,"availableFonts":["a.ttf"]}""",
            "card_outline_source" to 1, "card_outline_edges" to 1, "card_outline_dp" to 3,
            "card_outline_transparency" to 20, "card_outline_day" to 0xFF112233.toInt(),
            "card_outline_night" to 0xFF445566.toInt(), "card_outline_day_1" to 0x0000FF00,
        )
        val cursor = MatrixCursor(row.keys.toTypedArray()).apply { addRow(row.values.toTypedArray()) }
        // linkOf reads the row the cursor stands on, so the cursor must be moved onto it first.
        cursor.moveToFirst()
        val link = ThemeLinkReader.linkOf(cursor)

        assertEquals(12L, link.version)
        assertTrue(link.nativeLock)
        // native_panel and card_alpha are not in the row, so their defaults apply: false and 255.
        assertFalse(link.nativePanel)
        assertEquals(255, link.cardAlpha)
        // true picks the night column here.
        assertEquals(0xFF445566.toInt(), link.notificationGlyph(true))
        assertNull(link.notificationBadge(false))
        // Decimal text is read both as a signed int and beyond the int range: -16711936 and
        // 4294901760 give 0xFF00FF00 and 0xFFFF0000.
        assertEquals(ThemeLink.Stops(listOf(0xFF00FF00.toInt(), 0xFFFF0000.toInt()), emptyList()), link.qsTiles)
        assertNull(link.qsTilesOff)
        assertEquals(setOf("stat_sys_wifi_signal_4", "stat_sys_signal_3"), link.originalStatusArt)
        // A malformed list is refused whole.
        val malformed = MatrixCursor(arrayOf("original_status_art")).apply {
            // Empty entries, a space and '!' each break the list's format.
            addRow(arrayOf("stat_sys_wifi_signal_4,,Bad Name!, stat_sys_signal_3"))
            moveToFirst()
        }
        // The bad entries make the whole set empty; the two good names are not kept either.
        assertEquals(emptySet<String>(), ThemeLinkReader.linkOf(malformed).originalStatusArt)
        assertTrue(link.enhancements.active)
        // accentDay -65536 is 0xFFFF0000 read as a signed int.
        assertEquals(0xFFFF0000.toInt(), link.enhancements.accent(true))
        assertEquals(listOf("a.ttf"), link.enhancements.availableFonts)
        assertEquals(CardOutlineEdges.TOP, link.cardOutline.edges)
        assertEquals(3, link.cardOutline.thicknessDp)
        // colours(false) lists card_outline_day, then card_outline_day_1; the second was stored
        // with zero alpha and comes back opaque.
        assertEquals(listOf(0xFF112233.toInt(), 0xFF00FF00.toInt()), link.cardOutline.colours(false))
    }

    @Suppress("UNCHECKED_CAST")
    @Test
    fun changeReachesEveryListenerOnTheMainThread() {
        val heard = mutableListOf<String>()
        // This listener throws after recording itself; the second listener must still run, which
        // the heard list proves.
        ThemeLinkReader.addChangeListener {
            heard += "first on main ${Looper.myLooper() == Looper.getMainLooper()}"
            error("a listener that fails")
        }
        ThemeLinkReader.addChangeListener { heard += "second on main ${Looper.myLooper() == Looper.getMainLooper()}" }
        // Behind the trust check, as setLink is: a link sits among the reader's sources, and the
        // worker shows it as it would after a read.
        val links = ThemeLinkReader::class.java.getDeclaredField("links").apply { isAccessible = true }
            .get(null) as HashMap<String, ThemeLink>
        val show = ThemeLinkReader::class.java.getDeclaredMethod("show", Context::class.java)
            .apply { isAccessible = true }
        // The change to the sources and the show that follows both run on the reader's worker, as
        // after a real read, and get() waits until both are done.
        fun onWorker(change: () -> Unit) =
            ThemeLinkReader.worker.submit { change(); show.invoke(ThemeLinkReader, app) }.get()

        onWorker { links["com.ralveto.themer.module"] = ThemeLink(version = 4) }
        assertEquals(4L, ThemeLinkReader.link.version)
        // show has set the link already but has only posted the listeners, so nothing is heard
        // until the main looper runs.
        assertTrue(heard.isEmpty())
        idleMain()
        assertEquals(listOf("first on main true", "second on main true"), heard)
        // Read again unchanged, with no bar tracks: nothing new to tell.
        onWorker { }
        idleMain()
        assertEquals(2, heard.size)

        // The source goes away: stock again, and the listeners hear that too.
        onWorker { links.clear() }
        idleMain()
        assertSame(ThemeLink.NONE, ThemeLinkReader.link)
        // Going back to NONE counts as a change, so both listeners are called again: four entries
        // in all.
        assertEquals(4, heard.size)
    }
}
