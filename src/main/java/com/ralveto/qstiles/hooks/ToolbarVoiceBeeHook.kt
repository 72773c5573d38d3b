/*
 * An Xposed hook that runs after the hooked method returns. It takes the view and a Context first
 * argument, then calls registerToolbarVoiceBee on the main thread and swallows any failure.
 */
package com.ralveto.qstiles.hooks

import android.content.Context
import de.robv.android.xposed.XC_MethodHook

internal class ToolbarVoiceBeeHook(
    private val hooks: SamsungKeyboardHooks,
    private val classLoader: ClassLoader,
) : XC_MethodHook() {
    override fun afterHookedMethod(param: MethodHookParam) {
        val view = param.thisObject ?: return
        val context = param.args.firstOrNull() as? Context ?: return
        hooks.runOnMain {
            runCatching {
                hooks.registerToolbarVoiceBee(view, context, classLoader)
            }
        }
    }
}
