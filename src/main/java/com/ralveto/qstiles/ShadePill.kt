/*
 * Describes the two buttons of the media/device bar and how to locate them. `find` resolves
 * resource ids and checks the exact layout, and `held` is a looser check on a button taken from
 * one of the bar's fields. A button is accepted only when it is an instance of the given button
 * class.
 */
package com.ralveto.qstiles

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

// The two buttons of the quick settings shade's media/device bar, each with an outline.
enum class ShadePill(
    // The button's id, the touch area around it, the capability reported once it's outlined,
    // and the field the bar keeps the button under.
    val buttonId: String,
    val touchAreaId: String,
    val capability: String,
    val field: String,
) {
    DEVICES("quickcontrol_title", "device_touch_area", "deviceoutline", "mDevicesTitleText"),
    MEDIA("media_title", "media_touch_area", "mediaoutline", "mMediaTitleText"),
    ;

    // Looks the button up by its resource ids inside the media/device bar, directly under its
    // touch area.
    fun find(bar: ViewGroup, buttonClass: Class<out TextView>, id: (String) -> Int): TextView? {
        // Resolved ids are 0 when missing, so the bar must carry a nonzero id matching
        // `media_device_bar`; otherwise an unresolved name would match nothing reliably.
        bar.id.takeIf { it != 0 && it == id("media_device_bar") } ?: return null
        val button = id(buttonId).takeIf { it != 0 }?.let { bar.findViewById(it) as? TextView } ?: return null
        // Another TextView reusing the id but of a different class is rejected.
        if (!buttonClass.isInstance(button)) return null
        (button.parent as? View)
            ?.takeIf { it.id != 0 && it.id == id(touchAreaId) } ?: return null
        return button
    }

    // Accepts a button the bar holds in a field, as long as it sits somewhere under the bar.
    // Walks up in case the container between button and bar is ever not direct.
    fun held(bar: ViewGroup, buttonClass: Class<out TextView>, value: Any?): TextView? {
        val button = value as? TextView ?: return null
        if (!buttonClass.isInstance(button)) return null
        var parent = button.parent
        // The walk ends at the first parent that isn't a View, so a detached button gives null.
        while (parent is View) {
            if (parent === bar) return button
            parent = parent.parent
        }
        return null
    }
}
