// Stand-in for System UI's Compose media player buttons (the hooked host app's composables);
// [content] stands for what each draws inside it.
package com.android.systemui.samsung.quicksetting.ui.media.components

import com.android.systemui.media.controls.shared.model.MediaButton
import com.android.systemui.media.controls.shared.model.MediaData

fun MediaActionButtons(data: MediaData, content: () -> Unit) = content()

fun `SemanticActionButtons-Xy81zq`(buttons: MediaButton, content: () -> Unit) = content()
