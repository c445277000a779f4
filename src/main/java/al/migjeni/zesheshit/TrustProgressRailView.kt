/*
 * Draws a row of equal rounded bars, one per trust moment, tinting every bar up to the current
 * step and the rest in the soft line color.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * One mark per trust moment, filled in the tint up to and including the current step.
 */
internal class TrustProgressRailView(
    context: Context,
    private val step: Int,
    private val tint: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val count = AndroidOnboardingScreen.TrustMoment.moments.size
        val gap = MigjeniUi.dp(context, 6).toFloat()
        // The gaps take count - 1 slots, so with 5 moments, a 300 px width and a 6 px gap each
        // mark is (300 - 24) / 5 = 55.2 px wide.
        val markWidth = (width - gap * (count - 1)) / count
        val markHeight = MigjeniUi.dp(context, 6).toFloat()
        val top = (height - markHeight) / 2f
        for (index in 0 until count) {
            // Uses <= so step 0 already fills the first mark.
            paint.color = if (index <= step) tint else MigjeniUi.Colors.SoftLine
            val left = index * (markWidth + gap)
            canvas.drawRoundRect(RectF(left, top, left + markWidth, top + markHeight), markHeight, markHeight, paint)
        }
    }
}
