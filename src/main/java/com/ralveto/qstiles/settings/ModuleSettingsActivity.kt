/*
 * Builds the outline-width screen in code. The seek bar starts at the stored width, turns each
 * position into a dp value through ModuleSettings and saves only changes the user makes. show()
 * keeps the value label and the outlined sample view in step with the current value. The seek bar
 * gets its starting progress before its listener is attached, so the first show() call near the
 * end draws the initial state.
 */
package com.ralveto.qstiles.settings

import android.app.Activity
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.TextView
import com.ralveto.qstiles.R

/** Preferences screen for module-owned dialog chrome.
    Its only control is the outline thickness. */
class ModuleSettingsActivity : Activity() {
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        val p = dp(20)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(p, p, p, p)
        }
        root.addView(text(getString(R.string.settings_title), 22f, bold = true))
        root.addView(
            text(getString(R.string.settings_intro), 14f, alpha = true),
            lp()
        )

        root.addView(
            text(getString(R.string.outline_title), 17f, bold = true),
            lp(top = 24)
        )
        root.addView(
            text(getString(R.string.outline_summary), 14f, alpha = true),
            lp(top = 4)
        )

        val value = text("", 15f)
        val sample = View(this)
        val seek = SeekBar(this).apply {
            max = ModuleSettings.steps
            // The stored width is mapped to a slider position. For example, 1.5 dp becomes
            // position 3 out of a maximum of 8.
            progress = ModuleSettings.position(ModuleSettings.outlineWidth(this@ModuleSettingsActivity))
            contentDescription = getString(R.string.outline_title)
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, p: Int, fromUser: Boolean) {
                    val dp = ModuleSettings.dpAt(p)
                    show(value, dp, sample)
                    // Changes made in code are not written back here. That covers the starting
                    // progress and the reset button, which saves its own value.
                    if (fromUser) ModuleSettings.setOutlineWidth(this@ModuleSettingsActivity, dp)
                }
                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                override fun onStopTrackingTouch(seekBar: SeekBar) = Unit
            })
        }
        root.addView(value, lp(top = 16))
        root.addView(seek, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
        root.addView(sample, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(72)).apply { topMargin = dp(12) })

        val reset = Button(this).apply {
            text = getString(R.string.outline_reset)
            minHeight = dp(48)
            setOnClickListener {
                // Setting progress in code fires onProgressChanged with fromUser false. That
                // refreshes the label and sample without a save, so the next line writes the stock
                // width and notifies readers once.
                seek.progress = ModuleSettings.position(ModuleSettings.STOCK_OUTLINE_DP)
                ModuleSettings.setOutlineWidth(this@ModuleSettingsActivity, ModuleSettings.STOCK_OUTLINE_DP)
            }
        }
        root.addView(reset, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(12)
            gravity = Gravity.END
        })
        root.addView(
            text(getString(R.string.outline_note), 13f, alpha = true),
            lp(top = 20)
        )

        show(value, ModuleSettings.dpAt(seek.progress), sample)
        val scroll = ScrollView(this).apply {
            // Lets the scroll view pad its content away from the system bars.
            fitsSystemWindows = true
            addView(root)
        }
        setContentView(scroll)
    }

    private fun show(label: TextView, outline: Float, sample: View) {
        // The stock value is matched before 0, so 1 dp gets the stock wording and 0 dp gets the
        // no-outline wording. The matching uses exact float equality, which works because dpAt
        // always returns values snapped to the 0.5 grid.
        label.text = when (outline) {
            ModuleSettings.STOCK_OUTLINE_DP ->
                getString(R.string.outline_value_stock, format(outline))
            0f -> getString(R.string.outline_value_none)
            else -> getString(R.string.outline_value, format(outline))
        }
        sample.background = GradientDrawable().apply {
            cornerRadius = dp(20).toFloat()
            setColor(Color.TRANSPARENT)
            // The stroke uses the label's text colour, so the sample follows the theme. A 0 dp
            // outline gives a zero-width stroke and an empty preview.
            setStroke(dp(outline), label.currentTextColor)
        }
    }

    /**
     * Whole numbers drop the decimal part, so 2.0 shows as "2" while 1.5 stays "1.5".
     */
    private fun format(dp: Float): String =
        if (dp % 1f == 0f) dp.toInt().toString() else dp.toString()

    private fun text(s: String, sp: Float, bold: Boolean = false, alpha: Boolean = false) =
        TextView(this).apply {
            text = s
            setTextSize(TypedValue.COMPLEX_UNIT_SP, sp)
            if (bold) setTypeface(typeface, Typeface.BOLD)
            if (alpha) this.alpha = 0.75f
        }

    private fun lp(top: Int = 8) =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = dp(top) }

    /**
     * This overload truncates, whereas the Float overload rounds. At density 2.625, 0.5 dp is
     * 1.3125 px and rounds to 1.
     */
    private fun dp(v: Int): Int =
        (v * resources.displayMetrics.density).toInt()
    private fun dp(v: Float): Int =
        Math.round(v * resources.displayMetrics.density)
}
