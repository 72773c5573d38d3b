/*
 * Hooks a SystemUI picker's header, icon-tag and optional small-icon update methods so that, after
 * each one runs on the main thread, the row's small icon can be re-tinted with theme-linked glyph
 * and badge colors. install resolves by reflection the row's entry and StatusBarNotification
 * fields and a custom-notification check, then attaches one shared hook to every target method.
 * The hook reads the notification from the row argument, tests eligibility and passes the icon to
 * the shared bindings. The bindings' tint callback reads ThemeLinkReader.link for the current
 * night mode.
 */
package com.ralveto.qstiles

import android.app.Notification
import android.content.res.Configuration
import android.os.Looper
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.ImageView

import de.robv.android.xposed.XC_MethodHook
import de.robv.android.xposed.XposedBridge

import java.lang.reflect.Field
import java.lang.reflect.Modifier

object NotificationSmallIcons {

    private const val PICKER =
        "noticolorpicker.NotificationColorPicker"
    private const val ROW =
        "com.android.systemui.statusbar.notification.row.ExpandableNotificationRow"
    private const val ROW_ICON =
        "com.android.internal.widget.NotificationRowIconView"
    private const val CACHING_ICON =
        "com.android.internal.widget.CachingIconView"

    /**
     * Night mode comes from the icon's own resource configuration, so the colors follow whatever
     * uiMode that view currently reports.
     */
    private val bindings = NotificationIconBindings { icon, tint ->
        val night = (icon.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        val theme = ThemeLinkReader.link
        tint.apply(
            icon,
            theme.notificationGlyph(night),
            theme.notificationBadge(night),
        )
    }

    /**
     * Returns false when the fields or both forms of the custom check are missing; Class.forName
     * and getDeclaredMethod failures propagate as exceptions instead.
     */
    fun install(loader: ClassLoader): Boolean {
        val picker = Class.forName(PICKER, false, loader)
        val row = Class.forName(ROW, false, loader)
        val iconView = Class.forName(CACHING_ICON, false, loader)
        val entry = field(row, "mEntry") ?: return false
        val notif = field(entry.type, "mSbn") ?: return false
        if (!StatusBarNotification::class.java.isAssignableFrom(notif.type)) return false
        val header = picker.getDeclaredMethod(
            "updateHeader",
            View::class.java,
            row,
            Boolean::class.javaPrimitiveType,
        )
        val tag = picker.getDeclaredMethod("updateIconTag", View::class.java, row)
        // A static isCustom(row) returning a primitive Boolean is preferred; when it is absent,
        // all four boolean flag fields below must exist.
        val isNoticolor = picker.declaredMethods.firstOrNull {
            it.name == "isCustom" && Modifier.isStatic(it.modifiers) &&
                it.parameterTypes.contentEquals(arrayOf(row)) &&
                it.returnType == Boolean::class.javaPrimitiveType
        }?.apply { isAccessible = true }
        val noticolorFlags = listOf(
            "mIsCustomNotification",
            "mIsCustomBigNotification",
            "mIsCustomHeadsUpNotification",
            "mIsCustomPublicNotification",
        ).mapNotNull {
            field(row, it)?.takeIf { flag -> flag.type == Boolean::class.javaPrimitiveType }
        }
        // At least one way of detecting custom notifications is required; when the method exists,
        // missing flags are tolerated.
        if (isNoticolor == null && noticolorFlags.size != 4) return false

        // Resolved lazily and cached; getIdentifier returns 0 when the id is absent, so 0 makes
        // the lookup repeat on the next call.
        var messagingImage = 0
        val inspect = object : XC_MethodHook() {
            override fun beforeHookedMethod(param: MethodHookParam) {
                // Views are only touched on the main thread; calls from other threads pass through
                // unchanged.
                if (Looper.myLooper() != Looper.getMainLooper()) return
                val root = param.args.firstOrNull() as? View ?: return
                try {
                    bindings.beforeBind(root)
                } catch (_: Exception) {
                    // Failures here must not break the hooked method.
                }
            }

            override fun afterHookedMethod(param: MethodHookParam) {
                try {
                    if (Looper.myLooper() != Looper.getMainLooper()) return
                    val root = param.args.firstOrNull() as? View ?: return
                    // Runs again after the hooked method and before the throwable check, so it
                    // also runs when the method failed.
                    bindings.beforeBind(root)
                    if (param.hasThrowable()) return
                    ThemeLinkReader.start(root.context)

                    // The second argument is the row. If isCustom is missing or doesn't yield a
                    // Boolean, any set flag marks the row as custom.
                    val entryRow = param.args.getOrNull(1) ?: return
                    val noticolor = isNoticolor?.invoke(null, entryRow) as? Boolean
                        ?: noticolorFlags.any { it.getBoolean(entryRow) }
                    val sbn = notif.get(entry.get(entryRow)) as? StatusBarNotification
                    val notification = sbn?.notification ?: return
                    val icon = root.findViewById<View?>(android.R.id.icon) as? ImageView
                        ?: return
                    if (messagingImage == 0) {
                        messagingImage = root.context.packageManager
                            .getResourcesForApplication("com.android.systemui")
                            .getIdentifier(
                                "use_app_icon",
                                "id",
                                "com.android.systemui",
                            )
                    }
                    // Example: a non-custom CachingIconView whose use_app_icon tag is exactly
                    // false, in a message category without a media session, is bound. A null tag,
                    // or the transport category, leaves the stock icon.
                    if (eligible(
                            noticolor,
                            iconView.isInstance(icon),
                            messagingImage != 0 && icon.getTag(messagingImage) == false,
                            notification.category,
                            notification.extras?.containsKey("android.mediaSession") == true,
                        )
                    ) {
                        bindings.bind(root, icon, messagingImage)
                    }
                } catch (_: Exception) {
                    // Keep stock icons on any reflection failure.
                }
            }
        }
        val methods = mutableListOf(header, tag)
        // The parameters are matched by type name, so NotificationRowIconView never has to be
        // loaded. If no such method exists, only the two required methods are hooked.
        picker.declaredMethods.firstOrNull {
            it.name == "updateSmallIcon" &&
                it.parameterTypes.map { type -> type.name } == listOf(
                    View::class.java.name,
                    ROW,
                    ROW_ICON,
                )
        }?.let(methods::add)
        val installed = mutableListOf<XC_MethodHook.Unhook>()
        // If any hookMethod call throws, hooks already attached are removed so that no partial set
        // stays, and the failure is rethrown.
        return try {
            methods.forEach { installed += XposedBridge.hookMethod(it, inspect) }
            true
        } catch (failure: Throwable) {
            installed.forEach { hook ->
                try {
                    hook.unhook()
                } catch (_: Throwable) {
                    // Roll back as far as possible; the original failure is rethrown.
                }
            }
            throw failure
        }
    }

    // Only plain template icons outside custom, transport and media
    // notifications get the theme-linked glyph.
    internal fun eligible(
        custom: Boolean,
        templateIcon: Boolean,
        smallIcon: Boolean,
        category: String?,
        mediaSession: Boolean,
    ) = !custom && templateIcon && smallIcon &&
        category != Notification.CATEGORY_TRANSPORT && !mediaSession

    /**
     * Walks from type up through each superclass and returns the first declared field with that
     * name, made accessible, or null.
     */
    private fun field(type: Class<*>, name: String): Field? = generateSequence(type) {
        it.superclass
    }
        .flatMap { current ->
            current.declaredFields.asSequence()
        }
        .firstOrNull { it.name == name }
        ?.apply { isAccessible = true }

    /**
     * Delegates to the same bindings that the hooks use.
     */
    fun refresh() = bindings.refresh()
}
