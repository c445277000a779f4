/*
 * Builds the app's styling in code. Colour, radius and stroke constants feed factories that return
 * rounded GradientDrawables, styled buttons, badges and a two-layer progress drawable. Every dp
 * size goes through dp(), and every translucent colour goes through colorWithAlpha. The surface
 * helpers change a passed LinearLayout's background and elevation in place. The other helpers
 * create new views or drawables bound to the given Context.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import kotlin.math.max

@Suppress("TooManyFunctions", "UnderscoresInNumericLiterals")
object MigjeniUi {
    @Suppress("MagicNumber")
    object Colors {
        const val PageBackground = -527642
        const val ElevatedBackground = -197904
        const val GroupedBackground = -988196
        const val Line = -3555414
        const val SoftLine = -2041914
        const val SignalBlue = -15045679
        const val CivicGreen = -14052253
        const val DangerRed = -3727570
        const val WarningAmber = -3377905
        const val Ink = -15460588
        const val SecondaryInk = -9209749
        const val White = -1
    }

    @Suppress("MagicNumber")
    object Spacing {
        const val Xs = 4
        const val Sm = 12
        const val Md = 16
        const val Lg = 20
        const val Xl = 24
        const val Xxl = 32
        const val TabBarClearance = 112
    }

    @Suppress("MagicNumber")
    object Radius {
        const val Control = 10
        const val Floating = 12
        const val Option = 6
        const val Panel = 8
        const val Navigation = 28
    }

    @Suppress("MagicNumber")
    object Stroke {
        const val Hairline = 1
        const val Selected = 2
    }

    /**
     * Multiplies by display density and truncates toward zero, so at density 1.5, 5 dp gives 7 px
     * rather than 7.5.
     */
    fun dp(
        context: Context,
        value: Int,
    ): Int = (value * context.resources.displayMetrics.density).toInt()

    @Suppress("MagicNumber")
    fun roundedDrawable(
        context: Context,
        fill: Int,
        radiusDp: Int,
        strokeColor: Int? = null,
        strokeWidthDp: Int = Stroke.Hairline,
    ): GradientDrawable =
        GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = dp(context, radiusDp).toFloat()
            setColor(fill)
            if (strokeColor != null) {
                // Clamps the width to at least Hairline pixels, because dp() can truncate a small
                // width to 0: 1 dp at density 0.75 gives 0.
                setStroke(max(Stroke.Hairline, dp(context, strokeWidthDp)), strokeColor)
            }
        }

    @Suppress("MagicNumber")
    fun applyPanelSurface(
        view: LinearLayout,
        context: Context,
        fill: Int = Colors.ElevatedBackground,
        strokeColor: Int = colorWithAlpha(Colors.Line, 0.74f),
        radiusDp: Int = Radius.Panel,
    ) {
        view.background = roundedDrawable(context, fill, radiusDp, strokeColor)
        view.elevation = dp(context, 1).toFloat()
    }

    /**
     * Uses a translucent white fill at 84% opacity and 5 dp of elevation, against a panel's 1 dp.
     */
    fun applyActionSurface(
        view: LinearLayout,
        context: Context,
    ) {
        view.background =
            roundedDrawable(
                context = context,
                fill = colorWithAlpha(Colors.White, 0.84f),
                radiusDp = Radius.Floating,
                strokeColor = colorWithAlpha(Colors.Line, 0.62f),
            )
        view.elevation = dp(context, 5).toFloat()
    }

    /**
     * Uses the largest radius and 8 dp of elevation, the most of the three surface helpers.
     */
    fun applyNavigationSurface(
        view: LinearLayout,
        context: Context,
    ) {
        view.background =
            roundedDrawable(
                context = context,
                fill = colorWithAlpha(Colors.White, 0.86f),
                radiusDp = Radius.Navigation,
                strokeColor = colorWithAlpha(Colors.Line, 0.72f),
            )
        view.elevation = dp(context, 8).toFloat()
    }

    @Suppress("MagicNumber")
    fun primaryButton(
        context: Context,
        text: String,
        action: () -> Unit,
    ): Button =
        Button(context).apply {
            setText(text)
            isAllCaps = false
            textSize = 17f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(Colors.White)
            minHeight = dp(context, 54)
            gravity = Gravity.CENTER
            background = roundedDrawable(context, Colors.CivicGreen, Radius.Control)
            elevation = dp(context, 4).toFloat()
            setOnClickListener { action() }
        }

    @Suppress("MagicNumber")
    fun secondaryButton(
        context: Context,
        text: String,
        color: Int,
        action: () -> Unit,
    ): Button =
        Button(context).apply {
            setText(text)
            isAllCaps = false
            textSize = 15f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(color)
            minHeight = dp(context, 48)
            gravity = Gravity.CENTER
            background = roundedDrawable(context, Colors.ElevatedBackground, Radius.Control, color)
            setOnClickListener { action() }
        }

    /**
     * Unselected tabs keep the same radius with a transparent fill, so selecting a tab changes
     * only its tint.
     */
    fun tabButtonBackground(
        context: Context,
        selected: Boolean,
    ): GradientDrawable =
        if (selected) {
            roundedDrawable(context, colorWithAlpha(Colors.CivicGreen, 0.14f), Radius.Navigation)
        } else {
            roundedDrawable(context, Color.TRANSPARENT, Radius.Navigation)
        }

    @Suppress("MagicNumber")
    fun optionBackground(
        context: Context,
        selected: Boolean,
    ): GradientDrawable =
        roundedDrawable(
            context = context,
            fill = if (selected) colorWithAlpha(Colors.SignalBlue, 0.10f) else colorWithAlpha(Colors.White, 0.72f),
            radiusDp = Radius.Option,
            strokeColor = if (selected) Colors.SignalBlue else Colors.SoftLine,
            strokeWidthDp = if (selected) Stroke.Selected else Stroke.Hairline,
        )

    @Suppress("MagicNumber")
    fun progressDrawable(
        context: Context,
        fill: Int,
    ): LayerDrawable {
        val track = roundedDrawable(context, Colors.GroupedBackground, Radius.Option)
        val progress =
            ClipDrawable(roundedDrawable(context, fill, Radius.Option), Gravity.START, ClipDrawable.HORIZONTAL)
        return LayerDrawable(arrayOf(track, progress)).apply {
            setId(0, android.R.id.background)
            setId(1, android.R.id.progress)
        }
    }

    @Suppress("MagicNumber")
    fun badge(
        context: Context,
        text: String,
        color: Int,
    ): TextView =
        TextView(context).apply {
            this.text = text
            textSize = 13f
            setTypeface(Typeface.DEFAULT, Typeface.BOLD)
            setTextColor(color)
            gravity = Gravity.CENTER
            setPadding(dp(context, 12), dp(context, 7), dp(context, 12), dp(context, 7))
            background =
                roundedDrawable(context, colorWithAlpha(color, 0.10f), Radius.Floating, colorWithAlpha(color, 0.18f))
        }

    /**
     * Keeps the RGB channels and discards the old alpha. The new alpha is clamped to 0..1, then
     * scaled and truncated, so 0.74f gives 188 and anything above 1 gives 255.
     */
    @Suppress("MagicNumber")
    fun colorWithAlpha(
        color: Int,
        alpha: Float,
    ): Int = Color.argb((alpha.coerceIn(0f, 1f) * 255).toInt(), Color.red(color), Color.green(color), Color.blue(color))
}
