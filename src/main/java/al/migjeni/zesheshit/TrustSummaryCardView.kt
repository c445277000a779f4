/*
 * Draws one rounded card holding a tinted row for each trust moment, each row with a check mark
 * and the moment's title. onMeasure takes the card's height from the padding and the row pitch,
 * and onDraw places the rows at that same pitch, so the two must keep using the same constants.
 * The content description joins the titles so the card can be read aloud.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

/**
 * The trust page's summary: the five moments, each with a check, on one card. It measures its own
 * height from the rows, so it can be laid out with WRAP_CONTENT.
 */
internal class TrustSummaryCardView(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val moments = AndroidOnboardingScreen.TrustMoment.moments

    init {
        contentDescription = moments.joinToString(", ") { it.title }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // For five moments this is 18 * 2 + 40 * 5 = 236 dp; resolveSize lets an AT_MOST or
        // EXACTLY spec cap or replace that height.
        val height = dp(PADDING_DP * 2 + ROW_PITCH_DP * moments.size)
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(height, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val card = RectF(0f, 0f, width.toFloat(), height.toFloat())
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.Colors.ElevatedBackground
        canvas.drawRoundRect(card, dp(12).toFloat(), dp(12).toFloat(), paint)
        paint.typeface = Typeface.create("sans-serif-black", Typeface.BOLD)
        // The text size uses scaledDensity, so it follows the user's font scale.
        paint.textSize = 15f * resources.displayMetrics.scaledDensity
        moments.forEachIndexed { index, moment ->
            val top = dp(PADDING_DP + index * ROW_PITCH_DP).toFloat()
            // Each row is 34 dp tall, which leaves 6 dp between rows inside the 40 dp pitch.
            val row = RectF(dp(PADDING_DP).toFloat(), top, width - dp(PADDING_DP).toFloat(), top + dp(ROW_PITCH_DP - 6))
            paint.color = MigjeniUi.colorWithAlpha(moment.tint, 0.10f)
            canvas.drawRoundRect(row, dp(9).toFloat(), dp(9).toFloat(), paint)
            // The baseline is 5 dp below the row's center, so the text sits roughly centered in
            // the row.
            val baseline = row.centerY() + dp(5)
            paint.color = moment.tint
            canvas.drawText("✓", row.left + dp(14), baseline, paint)
            paint.color = MigjeniUi.Colors.Ink
            canvas.drawText(moment.title, row.left + dp(42), baseline, paint)
        }
    }

    private fun dp(value: Int): Int = MigjeniUi.dp(context, value)

    private companion object {
        const val PADDING_DP = 18
        const val ROW_PITCH_DP = 40
    }
}
