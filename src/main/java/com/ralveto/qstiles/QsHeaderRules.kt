package com.ralveto.qstiles

internal object QsHeaderRules {

    // Class and method names the quick settings header hooks match against.
    const val BUTTON_VIEW_PACKAGE = "com.android.systemui.qs.buttons"
    const val APPLY_STYLE = "HeaderContainer\$applyStyle"
    private const val FUNCTION2 = "kotlin.jvm.functions.Function2"
    private const val TEXT_VIEW = "android.widget.TextView"
    private const val TOOLTIP = "androidx.compose.material3.TooltipState"

    // The header's `applyStyle`, taking a TextView first.
    fun isApplyStyle(name: String, params: List<String>): Boolean =
        name == APPLY_STYLE && params.firstOrNull() == TEXT_VIEW

    // A Function2 lambda holding exactly one long and a TooltipState, so a class that merely
    // mentions a TooltipState doesn't match.
    fun isButtonContent(interfaces: List<String>, fieldTypes: List<String>): Boolean =
        FUNCTION2 in interfaces &&
            fieldTypes.count { it == "long" } == 1 &&
            TOOLTIP in fieldTypes

    // Whether a view currently shows our colour: only when we have one and the view isn't stateful.
    fun showsOurs(stateful: Boolean, shown: Int, ours: Int?): Boolean =
        ours != null && !stateful && shown == ours

    // What to do with the date's colour: paint ours, restore the stock one once ours is gone,
    // or leave it as it is.
    fun dateStep(showsOurs: Boolean, shown: Int, ours: Int?): DateStep = when {
        ours != null -> if (showsOurs && shown == ours) DateStep.KEEP else DateStep.PAINT
        showsOurs -> DateStep.RESTORE
        else -> DateStep.KEEP
    }

    enum class DateStep { PAINT, RESTORE, KEEP }

    // Our tint when there is one, otherwise the stock one.
    fun buttonTint(stock: Long, ours: Long?): Long = ours ?: stock

    // Button view class names.
    val BUTTON_VIEWS = listOf("QSSettingsButton", "QSPowerButton", "QSEditButton")

    // Lifecycle methods of those views.
    val BUTTON_VIEW_METHODS = listOf("onFinishInflate", "onConfigurationChanged", "onAttachedToWindow")

}
