/*
 * Accepts only SystemUI drawables whose names start with a known status indicator prefix, and
 * rejects every name containing "battery".
 */
package com.ralveto.qstiles

internal fun statusIndicatorArt(owner: String, type: String, name: String): Boolean =
	owner == "com.android.systemui" &&
		type == "drawable" &&
		!name.contains("battery") &&
		(name.startsWith("stat_sys_") ||
			name.startsWith("sec_stat_sys_") ||
			name.startsWith("samsung_stat_sys_") ||
			name.startsWith("sec_ic_wifi_signal_") ||
			name.startsWith("ic_stat_sys_") ||
			name.startsWith("ic_wifi_call_strength_") ||
			name.startsWith("car_stat_sys_"))
