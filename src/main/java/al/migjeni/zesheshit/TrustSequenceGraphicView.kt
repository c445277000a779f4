/*
 * Draws one disc in the moment's tint, centered in the view, with the step number in white on top
 * of it.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View
import kotlin.math.min

/**
 * The graphic of one trust moment: a solid disc in the moment's tint with the step's number.
 */
internal class TrustSequenceGraphicView(
    context: Context,
    private val moment: AndroidOnboardingScreen.TrustMoment,
    private val step: Int
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // The radius is 40% of the shorter side, which leaves a margin around the disc; a 200 by
        // 100 view gets a radius of 40.
        val radius = min(width, height) * 0.4f
        paint.style = Paint.Style.FILL
        paint.color = moment.tint
        canvas.drawCircle(width / 2f, height / 2f, radius, paint)
        paint.color = MigjeniUi.Colors.White
        paint.textAlign = Paint.Align.CENTER
        // The text size follows the radius, so the number scales with the disc.
        paint.textSize = radius
        paint.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        // The baseline sits a third of the radius below the center to bring the glyphs near the
        // middle; the step is shown one-based, so step 0 shows 1.
        canvas.drawText("${step + 1}", width / 2f, height / 2f + radius / 3f, paint)
    }
}
