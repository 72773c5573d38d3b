/*
 * Finds, by reflection, the members of a status-bar icon view class and wraps them. find reads the
 * icon model through a getter or a field, and reads the notification the same way. It returns null
 * if no boolean set method or usable updateDrawable exists. source gives the model's icon only
 * when the view has no notification and the model has no preloaded icon.
 */
package com.ralveto.qstiles

import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method

internal class StatusIconBinding private constructor(
	val bind: Method,
	private val update: Method,
	private val notification: (Any) -> Any?,
	private val model: (Any) -> Any?,
	private val icon: Field,
	private val preloaded: Field?,
) {

	fun source(view: Any): Any? {
		if (notification(view) != null) return null
		return model(view)?.takeIf { preloaded?.get(it) == null }?.let(icon::get)
	}

	fun eligible(view: Any, owns: (Any) -> Boolean): Boolean =
		source(view)?.let(owns) == true

	@Throws(IllegalAccessException::class, InvocationTargetException::class)
	fun reload(view: Any) {
		// The one-argument form of updateDrawable is passed true.
		if (update.parameterCount == 0) update.invoke(view) else update.invoke(view, true)
	}

	companion object {
		/**
		 * A missing field or method throws inside runCatching, and then find returns null.
		 */
		fun find(type: Class<*>): StatusIconBinding? = runCatching {
			fun zero(name: String) =
				type.methods.firstOrNull { it.name == name && it.parameterCount == 0 }

			val getter = zero("getStatusBarIcon")
			val field = if (getter == null) type.getDeclaredField("mIcon").apply { isAccessible = true } else null
			// The model type comes from the getter's return type, or from the field's type when
			// there is no getter.
			val model = getter?.returnType ?: field!!.type
			val bind = type.getMethod("set", model)
				.takeIf { it.returnType == Boolean::class.javaPrimitiveType } ?: return null
			// The zero-argument void form is preferred, and the boolean form taking a boolean is
			// the fallback.
			val update = type.methods.firstOrNull {
				it.name == "updateDrawable" && it.parameterCount == 0 && it.returnType == Void.TYPE
			}
				?: type.getMethod("updateDrawable", Boolean::class.javaPrimitiveType)
					.takeIf { it.returnType == Boolean::class.javaPrimitiveType }
			?: return null
			val notification = zero("getNotification")
			val notificationField = if (notification == null) {
				type.getDeclaredField("mNotification").apply { isAccessible = true }
			} else {
				null
			}
			StatusIconBinding(
				bind = bind,
				update = update,
				notification = { view ->
					if (notification != null) notification.invoke(view) else notificationField!!.get(view)
				},
				model = { view -> if (getter != null) getter.invoke(view) else field!!.get(view) },
				icon = model.getField("icon"),
				preloaded = model.fields.firstOrNull { it.name == "preloadedIcon" },
			)
		}.getOrNull()
	}
}
