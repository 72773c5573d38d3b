/*
 * Loads each scoped package in turn and checks that the entry point installs that package's own
 * hook classes plus the framework UI hooks everywhere, records the package as
 * ThemeLinkReader.processPackage, installs the settings activity hook only once per process, and
 * starts the reader when the application's onCreate runs. Hooks are matched to their owners by the
 * class-name prefix of each installed hook object.
 */
package com.ralveto.qstiles

import de.robv.android.xposed.XposedBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ModuleEntryTest {

    /** How many hooks in place come from the named hook classes (their own or nested classes). */
    private fun hooksFrom(vararg owners: String) = XposedBridge.allHooks().count { hook ->
        val name = hook.javaClass.name
        // A prefix match also counts nested and lambda classes whose names start with the owner's
        // name.
        owners.any { name.startsWith("com.ralveto.qstiles.$it") }
    }

    /**
     * The private static started flag is read by reflection with a null receiver.
     */
    private fun readerStarted(): Boolean =
        ThemeLinkReader::class.java.getDeclaredField("started").apply { isAccessible = true }.getBoolean(null)

    @Test
    fun eachScopedPackageGetsItsOwnHooksAndStartsTheReaderOnAppCreate() {
        val app = RuntimeEnvironment.getApplication()
        val expected = mapOf(
            "com.android.systemui" to arrayOf("TileColoursModule", "hooks.LockscreenAodHooks", "hooks.NowBarHooks"),
            "com.android.settings" to arrayOf("hooks.SettingsAppHooks"),
            "com.sec.android.app.launcher" to arrayOf("hooks.LauncherHooks"),
            "com.sec.android.app.camera" to arrayOf("hooks.SamsungCameraHooks"),
            "com.sec.android.daemonapp" to arrayOf("hooks.SamsungWeatherHooks"),
            "com.samsung.android.lool" to arrayOf("hooks.DeviceCareHooks"),
            "com.google.android.permissioncontroller" to arrayOf("hooks.PermissionControllerHooks"),
            "com.samsung.android.app.aodservice" to arrayOf("hooks.LockscreenAodHooks"),
            "com.samsung.android.biometrics.app.setting" to arrayOf("hooks.LockscreenAodHooks"),
        )
        val scope = app.resources.getStringArray(R.array.xposed_scope).toSet()
        // The scope also lists the honeyboard package, which has no entry in expected, so no
        // owners are checked for it.
        assertEquals(expected.keys + "com.samsung.android.honeyboard", scope)
        for ((pkg, owners) in expected) {
            loadPackage(pkg)
            // The entry point records which package this process is hooking.
            assertEquals(pkg, ThemeLinkReader.processPackage)
            assertTrue(pkg, hooksFrom(*owners) > 0)
            // Framework UI runs in every scoped process; the settings hooks come once where asked for.
            assertTrue(pkg, hooksFrom("hooks.FrameworkUiHooks") > 0)
        }
        // Settings' activity hooks are installed once though camera calls SettingsAppHooks itself.
        loadPackage("com.sec.android.app.camera")
        val onResume = android.app.Activity::class.java.getDeclaredMethod("onResume")
        // Loading camera again must still leave exactly one SettingsAppHooks hook on
        // Activity.onResume.
        assertEquals(1, XposedBridge.hooksOf(onResume).count { it.javaClass.name.contains("SettingsAppHooks") })

        // The flag is reset so only the onCreate below can set it.
        ThemeLinkReader::class.java.getDeclaredField("started").apply { isAccessible = true }.setBoolean(null, false)
        loadPackage("com.sec.android.app.launcher")
        // An empty types array picks the no-argument onCreate.
        hostCall(app, "onCreate", types = arrayOf())
        assertTrue(readerStarted())
    }
}
