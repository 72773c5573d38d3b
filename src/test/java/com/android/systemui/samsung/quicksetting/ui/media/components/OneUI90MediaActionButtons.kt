// Stand-in for System UI's media player action buttons (the hooked host app's composables). Kotlin,
// since the compiled names carry a hyphen; [content] stands for what each button draws inside it.
package com.android.systemui.samsung.quicksetting.ui.media.components

import com.airbnb.lottie.LottieDrawable
import com.android.systemui.media.controls.shared.model.MediaAction

fun `OneUI90SemanticActionPlayPauseButton-7Pd3T9k`(action: MediaAction, lottie: LottieDrawable, content: () -> Unit) = content()

fun `OneUI90SemanticActionButton-Q4c1xaE`(action: MediaAction, lottie: LottieDrawable, content: () -> Unit) = content()
