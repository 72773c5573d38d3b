/*
 * Checks the content provider from both sides. Reads go through the package manager and the
 * content resolver, as System UI makes them. Writes go through the provider's Binder interface
 * under a faked calling uid, so the provider's caller check sees another app. Accepted writes are
 * snapped to the half-dp grid, and refused writes leave the stored value unchanged.
 */
package com.ralveto.qstiles.settings

import android.content.AttributionSource
import android.content.ContentValues
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ModuleSettingsProviderTest {
    private val context = RuntimeEnvironment.getApplication()

    /** System UI's read, as QsOutline makes it: the provider's owner, then column 0. */
    private fun read(): Pair<String?, Float?> {
        // The owner of the authority must be this app's own package, or a reader would be trusting
        // some other provider.
        val owner = context.packageManager.resolveContentProvider(ModuleSettings.AUTHORITY, 0)?.packageName
        val stored = context.contentResolver.query(ModuleSettings.URI, null, null, null, null)
            ?.use { if (it.moveToFirst()) it.getFloat(0) else null }
        return owner to stored
    }

    @Test
    fun providerServesTheStoredWidthAndTakesWritesOnlyFromAllowedPackages() {
        ModuleSettings.setOutlineWidth(context, 2.5f)
        assertEquals("com.ralveto.qstiles" to 2.5f, read())

        // Writes from other apps arrive over Binder, which names the calling app's uid and package.
        val provider = context.contentResolver.acquireContentProviderClient(ModuleSettings.AUTHORITY)!!
            .localContentProvider!!.iContentProvider
        fun write(caller: String, uid: Int, dp: Float): Int {
            // The caller is installed with its uid so that the provider can match the Binder uid
            // to a package name.
            shadowOf(context.packageManager).installPackage(
                PackageInfo().apply {
                    packageName = caller
                    applicationInfo = ApplicationInfo().apply { packageName = caller; this.uid = uid }
                },
            )
            ShadowBinder.setCallingUid(uid)
            try {
                return provider.update(
                    AttributionSource(uid, caller, null), ModuleSettings.URI,
                    ContentValues().apply { put(ModuleSettings.COLUMN_OUTLINE_WIDTH, dp) }, null,
                )
            } finally {
                // Reset in finally, so later reads are not attributed to the fake uid even when
                // update throws.
                ShadowBinder.reset()
            }
        }
        assertEquals(1, write("com.ralveto.themer", 10_101, 3.2f))
        // 3.2 dp was stored as 3 dp, the nearest half-dp step.
        assertEquals("com.ralveto.qstiles" to 3f, read())
        assertThrows(SecurityException::class.java) { write("com.example.other", 10_102, 0.5f) }
        assertThrows(SecurityException::class.java) {
            // A write from this app's own context is refused too, since its package is not an
            // accepted writer.
            context.contentResolver.insert(ModuleSettings.URI, ContentValues().apply { put(ModuleSettings.COLUMN_OUTLINE_WIDTH, 0.5f) })
        }
        assertEquals("com.ralveto.qstiles" to 3f, read())
    }
}
