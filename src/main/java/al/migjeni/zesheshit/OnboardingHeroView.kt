/*
 * Draws a static, page-specific illustration for an onboarding card entirely on a Canvas, with no
 * child views or layout. onDraw paints a shared rounded background and border, then picks one
 * drawing routine from pageId. Any pageId other than the five it matches falls through to the
 * results illustration. Every routine draws through one shared Paint and one shared Path, so each
 * drawing step sets the style, colour, stroke width or shader it depends on before drawing. A
 * shader set for a gradient must be cleared afterwards, or the next solid fill would reuse the
 * gradient.
 */
package al.migjeni.zesheshit

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.view.View
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * The view takes no attributes and measures nothing itself, so its size comes from the parent's
 * layout. The illustrations use fixed dp offsets from the edges, and the card needs roughly 220dp
 * of height for the stacked rows on most pages to fit.
 */
internal class OnboardingHeroView(
    context: Context,
    private val pageId: String,
    private val tint: Int,
    private val secondaryTint: Int
) : View(context) {

    /**
     * This Paint is mutated by every draw helper. Properties such as strokeCap and textAlign stay
     * set between helpers until another helper changes them.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Reused in drawMap, first for the rounded clip and then for the voting polygon.
     */
    private val path = Path()
    /**
     * Decoded once when the view is constructed and kept for the view's lifetime. drawMap
     * stretches it into the map rectangle.
     */
    private val mapBitmap = BitmapFactory.decodeResource(resources, R.drawable.onboarding_tirana_map)
    private val blackTypeface = Typeface.create("sans-serif-black", Typeface.BOLD)
    private val boldTypeface = Typeface.create("sans-serif", Typeface.BOLD)

    init {
        elevation = dp(6).toFloat()
    }

    /**
     * The background is drawn first and the page artwork on top. Both rely on the Paint states set
     * here being reset as shown.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val rect = RectF(0f, 0f, width.toFloat(), height.toFloat())
        paint.style = Paint.Style.FILL
        // The map page gets a flat elevated fill so the bitmap isn't tinted twice. Other pages get
        // a three-stop diagonal gradient that fades to the grouped background at the bottom-right.
        if (pageId == "verify") {
            paint.shader = null
            paint.color = MigjeniUi.Colors.ElevatedBackground
        } else {
            paint.shader = LinearGradient(
                rect.left,
                rect.top,
                rect.right,
                rect.bottom,
                intArrayOf(
                    MigjeniUi.colorWithAlpha(tint, 0.16f),
                    MigjeniUi.colorWithAlpha(secondaryTint, 0.10f),
                    MigjeniUi.Colors.GroupedBackground
                ),
                floatArrayOf(0f, 0.46f, 1f),
                Shader.TileMode.CLAMP
            )
        }
        canvas.drawRoundRect(rect, radius(), radius(), paint)
        // The shader is cleared before the bands and border, which use plain colours.
        paint.shader = null
        if (pageId != "verify") drawDiagonalBands(canvas, rect)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.color = MigjeniUi.colorWithAlpha(tint, 0.28f)
        // A 2dp stroke centred on a rect inset by 1dp has its outer edge exactly on the view
        // bounds, so the border isn't cut off.
        canvas.drawRoundRect(insetCopy(rect, dp(1).toFloat()), radius(), radius(), paint)

        // Matching is on exact strings, and the else branch also catches unknown or mistyped ids.
        when (pageId) {
            "intro" -> drawIntro(canvas)
            "verify" -> drawMap(canvas)
            "vote" -> drawVote(canvas)
            "trust" -> drawTrustSummary(canvas)
            "voice" -> drawVoice(canvas)
            else -> drawResults(canvas)
        }
    }

    /**
     * Pills at the top, three radio-style rows at 70, 116 and 162dp, and a check bubble at the
     * right. The bubble is drawn after the rows so it sits over their right ends.
     */
    private fun drawIntro(canvas: Canvas) {
        val left = dp(24).toFloat()
        val right = width.toFloat() - dp(24)
        val top = dp(22).toFloat()
        drawPill(canvas, "Kërkesat e protestës", left, top, tint)
        // Offset 118dp from the right edge so a pill of the 106dp minimum width ends about 12dp
        // before `right`. A longer label grows rightward until drawPill caps it.
        drawPill(canvas, "Në protestë", right - dp(118), top, secondaryTint)

        drawVoteChoiceRow(canvas, "Kërkesat", true, left, dp(70).toFloat(), right)
        drawVoteChoiceRow(canvas, "Hapi i parë", true, left, dp(116).toFloat(), right)
        drawVoteChoiceRow(canvas, "Mesazhi i ditës", false, left, dp(162).toFloat(), right)

        val bubbleX = right - dp(42)
        val bubbleY = dp(86).toFloat()
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.88f)
        canvas.drawCircle(bubbleX, bubbleY, dp(24).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.2f)
        paint.color = MigjeniUi.colorWithAlpha(secondaryTint, 0.28f)
        canvas.drawCircle(bubbleX, bubbleY, dp(24).toFloat(), paint)
        // Text is drawn from a baseline, so 7dp below the circle's centre roughly centres the 22sp
        // glyph vertically.
        drawCenteredText(canvas, "✓", bubbleX, bubbleY + dp(7), 22f, tint)

        drawBottomNote(canvas, "Votimi hapet vetëm në protestë.")
    }

    /**
     * Order matters here. The clip, bitmap and wash are drawn inside a save/restore, and then
     * `path` is overwritten with the polygon. Because of that, the three drawPath calls below
     * outline and fill the polygon, not the rounded map frame.
     */
    private fun drawMap(canvas: Canvas) {
        val inset = dp(18).toFloat()
        val map = RectF(
            inset,
            inset,
            width.toFloat() - inset,
            height.toFloat() - inset
        )
        // The rounded rect path is used only as a clip for the bitmap and the wash gradient.
        path.reset()
        path.addRoundRect(map, dp(12).toFloat(), dp(12).toFloat(), Path.Direction.CW)

        val saved = canvas.save()
        canvas.clipPath(path)
        paint.isFilterBitmap = true
        // Earlier steps left a translucent colour on the Paint, and bitmap drawing uses the
        // Paint's alpha. Resetting it to 255 keeps the map fully opaque.
        paint.alpha = 255
        // A null source rect means the whole bitmap is scaled into `map`, so its aspect ratio
        // follows the view rather than the image.
        canvas.drawBitmap(mapBitmap, null, map, paint)
        // Filtering is turned off again so later shape drawing with the shared Paint isn't
        // affected.
        paint.isFilterBitmap = false

        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(
            map.left,
            map.top,
            map.right,
            map.bottom,
            intArrayOf(
                MigjeniUi.colorWithAlpha(Color.BLACK, 0.03f),
                MigjeniUi.colorWithAlpha(tint, 0.05f),
                MigjeniUi.colorWithAlpha(MigjeniUi.Colors.PageBackground, 0.12f)
            ),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRect(map, paint)
        paint.shader = null
        // Restoring to the saved count removes the clip before the polygon and labels are drawn,
        // so those aren't limited to the rounded frame.
        canvas.restoreToCount(saved)

        // This only rebuilds `path`. The actual drawing of the polygon happens in the calls that
        // follow.
        drawRealVotingPolygon(canvas, map)

        paint.style = Paint.Style.STROKE
        // A wide white stroke is laid down first as a halo. The tinted fill and the narrower
        // coloured stroke then sit inside it, so the outline stays readable over the map.
        paint.strokeWidth = dp(6).toFloat()
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.86f)
        canvas.drawPath(path, paint)

        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(secondaryTint, 0.30f)
        canvas.drawPath(path, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(3).toFloat()
        paint.color = secondaryTint
        canvas.drawPath(path, paint)

        drawPill(canvas, "Zona e votimit", map.left + dp(14), map.top + dp(14), tint)
        drawPill(canvas, "Rregullat", map.right - dp(118), map.top + dp(14), secondaryTint)
        drawMapAttribution(canvas, map)
        drawBottomNote(canvas, "Koordinatat nuk dërgohen në server.")
    }

    /**
     * Each point is stored as [latitude, longitude], so index 1 feeds x and index 0 feeds y. The
     * first point starts a subpath and close() joins the last point back to it.
     */
    private fun drawRealVotingPolygon(canvas: Canvas, map: RectF) {
        path.reset()
        PROTEST_POLYGON.forEachIndexed { index, point ->
            val x = mapX(map, point[1])
            // mapY and mapX clamp to the map bounds, so a point outside the map's geographic box
            // lands on the nearest edge instead of outside the frame.
            val y = mapY(map, point[0])
            if (index == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
    }

    /**
     * Longitude maps linearly to x. For example, 19.8172 gives (19.8172 − 19.81249) / 0.01502 ≈
     * 0.314, which is about 31% of the map width from its left edge.
     */
    private fun mapX(map: RectF, longitude: Double): Float {
        val ratio = ((longitude - TIRANA_MAP_WEST) / (TIRANA_MAP_EAST - TIRANA_MAP_WEST))
            .coerceIn(0.0, 1.0)
        return map.left + (map.width() * ratio).toFloat()
    }

    /**
     * Latitude goes through the Mercator projection rather than a straight linear mapping.
     * Mercator y shrinks as latitude grows, so the north bound gives ratio 0 (map.top) and the
     * south bound gives ratio 1 (map.bottom).
     */
    private fun mapY(map: RectF, latitude: Double): Float {
        val northY = mercatorY(TIRANA_MAP_NORTH)
        val southY = mercatorY(TIRANA_MAP_SOUTH)
        val y = mercatorY(latitude)
        val ratio = ((y - northY) / (southY - northY)).coerceIn(0.0, 1.0)
        return map.top + (map.height() * ratio).toFloat()
    }

    // Normalized Web Mercator y for the latitude, clamped away from the poles.
    private fun mercatorY(latitude: Double): Double {
        // At latitude 0 the sine is 0 and ln(1) is 0, so the result is 0.5. Capping the sine at
        // ±0.9999 keeps the divisor 1 − clamped above zero.
        val clamped = sin(Math.toRadians(latitude)).coerceIn(-0.9999, 0.9999)
        return 0.5 - ln((1.0 + clamped) / (1.0 - clamped)) / (4.0 * Math.PI)
    }

    private fun drawMapAttribution(canvas: Canvas, map: RectF) {
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(MigjeniUi.Colors.ElevatedBackground, 0.78f)
        // A 68 × 20dp badge placed 14dp in from the right and 50dp above the bottom of the map.
        // This keeps it clear of the bottom note strip, which drawMap draws afterwards.
        val rect = RectF(map.right - dp(82), map.bottom - dp(70), map.right - dp(14), map.bottom - dp(50))
        canvas.drawRoundRect(rect, dp(8).toFloat(), dp(8).toFloat(), paint)
        drawCenteredText(canvas, "© OSM", rect.centerX(), rect.centerY() + dp(4), 9f, MigjeniUi.Colors.SecondaryInk)
    }

    /**
     * Choice rows on the left and a tall 90dp "coin" card on the right. Starting at width − 118dp
     * and ending at width − 28dp gives it a fixed 90dp width.
     */
    private fun drawVote(canvas: Canvas) {
        val left = dp(26).toFloat()
        val right = width.toFloat() - dp(28)
        val coinRight = width.toFloat() - dp(118)
        val coinRect = RectF(coinRight, dp(50).toFloat(), right, height.toFloat() - dp(46))
        // The pill is limited to 18dp short of the coin card, and it is also capped at 220dp by
        // drawSignedConfigPill.
        drawSignedConfigPill(canvas, left, dp(28).toFloat(), coinRect.left - dp(18))

        // This is the nominal right edge of each row. drawVoteChoiceRow can still extend a row
        // further right, up to width − 22dp, when its label needs the space.
        val choiceRight = coinRect.left - dp(18)
        drawVoteChoiceRow(canvas, "Kërkesa", true, left, dp(78).toFloat(), choiceRight)
        drawVoteChoiceRow(canvas, "Hapi i parë", true, left, dp(126).toFloat(), choiceRight)
        drawVoteChoiceRow(canvas, "Mesazhi i ditës", false, left, dp(174).toFloat(), choiceRight)

        paint.style = Paint.Style.FILL
        paint.shader = LinearGradient(
            coinRect.left,
            coinRect.top,
            coinRect.right,
            coinRect.bottom,
            intArrayOf(
                MigjeniUi.colorWithAlpha(Color.WHITE, 0.78f),
                MigjeniUi.colorWithAlpha(tint, 0.13f)
            ),
            null,
            Shader.TileMode.CLAMP
        )
        canvas.drawRoundRect(coinRect, dp(20).toFloat(), dp(20).toFloat(), paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        paint.color = MigjeniUi.colorWithAlpha(tint, 0.22f)
        canvas.drawRoundRect(coinRect, dp(20).toFloat(), dp(20).toFloat(), paint)

        // The badge, the digit and the caption are stacked relative to the card's top and centre.
        // They don't adapt to the card's actual height, which is height − 96dp.
        drawVoteBadgeIcon(canvas, coinRect.centerX(), coinRect.top + dp(30), tint)
        drawCenteredText(canvas, "1", coinRect.centerX(), coinRect.centerY() - dp(8), 38f, MigjeniUi.Colors.Ink)
        drawCenteredText(canvas, "zgjedhje", coinRect.centerX(), coinRect.centerY() + dp(30), 13f, MigjeniUi.Colors.SecondaryInk)
    }

    /**
     * The three bar fractions are fixed illustration values and don't come from any data.
     */
    private fun drawResults(canvas: Canvas) {
        val left = dp(24).toFloat()
        val right = width.toFloat() - dp(24)
        drawPill(canvas, "Regjistër publik", left, dp(22).toFloat(), secondaryTint)
        drawPill(canvas, "Kodi", right - dp(112), dp(22).toFloat(), tint)

        drawNamedResultLine(canvas, "Kërkesa", 0.74f, left, dp(68).toFloat(), right, secondaryTint)
        drawNamedResultLine(canvas, "Mesazhi", 0.58f, left, dp(112).toFloat(), right, tint)
        drawNamedResultLine(canvas, "Pyetja", 0.41f, left, dp(156).toFloat(), right, secondaryTint)

        // The strip is placed 48dp above the bottom and is 30dp tall, so it ends 18dp above the
        // view's edge.
        val verifyTop = height.toFloat() - dp(48)
        drawResultsVerificationStrip(canvas, left, verifyTop, right)
    }

    private fun drawTrustSummary(canvas: Canvas) {
        // The panel is inset 18dp on each side and 20dp top and bottom. The header band sits 12dp
        // inside it and is 30dp tall.
        val outer = RectF(dp(18).toFloat(), dp(20).toFloat(), width.toFloat() - dp(18), height.toFloat() - dp(20))
        drawSoftPanel(canvas, outer, MigjeniUi.colorWithAlpha(Color.WHITE, 0.34f), tint)
        val headRect = RectF(outer.left + dp(12), outer.top + dp(12), outer.right - dp(12), outer.top + dp(42))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(tint, 0.10f)
        canvas.drawRoundRect(headRect, dp(10).toFloat(), dp(10).toFloat(), paint)
        drawCenteredText(canvas, "REGJISTËR PUBLIK", headRect.centerX(), headRect.centerY() + dp(5), 13f, tint)

        // Rows start 58dp below the panel top and step by 34dp. With each row 29dp tall, that
        // leaves 5dp gaps. The fifth row ends 58 + 4·34 + 29 = 223dp below the panel top.
        var y = outer.top + dp(58)
        listOf(
            "Brenda zonës",
            "Në orar",
            "Kod anonim",
            "Regjistër publik",
            "Rinumërim i hapur"
        ).forEachIndexed { index, item ->
            drawTrustRow(canvas, item, y, if (index % 2 == 0) tint else secondaryTint, outer.left + dp(18), outer.right - dp(18))
            y += dp(34).toFloat()
        }
    }

    /**
     * Drawn in this order: the box, then the envelope (its bottom at 118dp overlaps the box top at
     * 116dp), then the arrow. Each later element covers the earlier ones.
     */
    private fun drawVoice(canvas: Canvas) {
        val left = dp(24).toFloat()
        val right = width.toFloat() - dp(24)
        drawVoicePill(canvas, "Ideja jote", left, dp(22).toFloat(), tint, "”")
        // Positioned 160dp from the right edge. drawVoicePill keeps the right end at least 18dp
        // inside the view.
        drawVoicePill(canvas, "Kutia e votimit", right - dp(160), dp(22).toFloat(), secondaryTint, "▰")

        val ballotBox = RectF(width / 2f - dp(106), dp(116).toFloat(), width / 2f + dp(106), height.toFloat() - dp(26))
        drawVoiceBallotBox(canvas, ballotBox)

        val envelope = RectF(width / 2f - dp(58), dp(58).toFloat(), width / 2f + dp(58), dp(118).toFloat())
        drawVoiceEnvelope(canvas, envelope)

        val arrowX = envelope.centerX()
        val arrowTop = envelope.bottom + dp(14)
        // The arrow starts 14dp under the envelope and ends 34dp inside the box, so the arrowhead
        // is drawn over the box just below its slit.
        val arrowBottom = ballotBox.top + dp(34)
        drawVoiceDownArrow(canvas, arrowX, arrowTop, arrowBottom)
    }

    /**
     * The pill is at least 112dp wide, or the measured text plus 54dp for the icon and padding.
     * Its right edge is then clamped to 18dp short of the view width.
     */
    private fun drawVoicePill(canvas: Canvas, text: String, left: Float, top: Float, color: Int, icon: String) {
        paint.textSize = 12.5f * resources.displayMetrics.scaledDensity
        paint.typeface = blackTypeface
        val width = max(dp(112).toFloat(), paint.measureText(text) + dp(54))
        // `this.width` is needed because the local `width` shadows the View property.
        val rect = RectF(left, top, min(left + width, this.width.toFloat() - dp(18)), top + dp(34))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.82f)
        canvas.drawRoundRect(rect, dp(8).toFloat(), dp(8).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        paint.color = MigjeniUi.colorWithAlpha(color, 0.26f)
        canvas.drawRoundRect(rect, dp(8).toFloat(), dp(8).toFloat(), paint)
        drawCenteredText(canvas, icon, rect.left + dp(23), rect.centerY() + dp(5), 16f, color)
        drawCenteredText(canvas, text, rect.left + dp(44), rect.centerY() + dp(5), 13f, color, Paint.Align.LEFT)
    }

    private fun drawVoiceBallotBox(canvas: Canvas, box: RectF) {
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.84f)
        canvas.drawRoundRect(box, dp(18).toFloat(), dp(18).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1.5f)
        paint.color = MigjeniUi.colorWithAlpha(secondaryTint, 0.30f)
        canvas.drawRoundRect(box, dp(18).toFloat(), dp(18).toFloat(), paint)

        // The slit is inset 44dp from each side of the box and starts 24dp below its top, giving a
        // dark 7dp-tall bar.
        val slit = RectF(box.left + dp(44), box.top + dp(24), box.right - dp(44), box.top + dp(31))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(MigjeniUi.Colors.Ink, 0.92f)
        canvas.drawRoundRect(slit, dp(4).toFloat(), dp(4).toFloat(), paint)

        val label = RectF(box.centerX() - dp(42), box.bottom - dp(40), box.centerX() + dp(42), box.bottom - dp(14))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(secondaryTint, 0.10f)
        canvas.drawRoundRect(label, dp(8).toFloat(), dp(8).toFloat(), paint)
        drawCenteredText(canvas, "VOTA", label.centerX(), label.centerY() + dp(5), 13f, secondaryTint)
    }

    /**
     * The whole envelope is rotated −7° about its centre inside a save/restore, so the tilt
     * doesn't leak into later drawing.
     */
    private fun drawVoiceEnvelope(canvas: Canvas, envelope: RectF) {
        val saved = canvas.save()
        canvas.rotate(-7f, envelope.centerX(), envelope.centerY())
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(MigjeniUi.Colors.ElevatedBackground, 0.94f)
        canvas.drawRoundRect(envelope, dp(10).toFloat(), dp(10).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(3).toFloat()
        paint.color = tint
        canvas.drawRoundRect(envelope, dp(10).toFloat(), dp(10).toFloat(), paint)
        // Four lines from the corners to the centre draw the flap and the bottom folds. They use
        // the stroke Paint set just above.
        canvas.drawLine(envelope.left, envelope.top, envelope.centerX(), envelope.centerY(), paint)
        canvas.drawLine(envelope.right, envelope.top, envelope.centerX(), envelope.centerY(), paint)
        canvas.drawLine(envelope.left, envelope.bottom, envelope.centerX(), envelope.centerY(), paint)
        canvas.drawLine(envelope.right, envelope.bottom, envelope.centerX(), envelope.centerY(), paint)
        canvas.restoreToCount(saved)
    }

    /**
     * A vertical shaft with two 10dp diagonals meeting at `bottom` forms the arrowhead. The round
     * cap smooths the joins where the three strokes meet.
     */
    private fun drawVoiceDownArrow(canvas: Canvas, x: Float, top: Float, bottom: Float) {
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(4).toFloat()
        // strokeCap stays ROUND on the shared Paint after this call.
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = tint
        canvas.drawLine(x, top, x, bottom, paint)
        canvas.drawLine(x, bottom, x - dp(10), bottom - dp(10), paint)
        canvas.drawLine(x, bottom, x + dp(10), bottom - dp(10), paint)
    }

    /**
     * The canvas is rotated −18° about the card centre. Each band extends 48dp past both sides so
     * the rotated edges still reach the card's corners.
     */
    private fun drawDiagonalBands(canvas: Canvas, rect: RectF) {
        val saved = canvas.save()
        canvas.rotate(-18f, rect.centerX(), rect.centerY())
        paint.style = Paint.Style.FILL
        for (i in 0 until 5) {
            paint.color = MigjeniUi.colorWithAlpha(if (i % 2 == 0) tint else secondaryTint, 0.055f)
            // Band tops run from −84dp (i = 0) to 108dp (i = 4) in 48dp steps. Each band is 34dp
            // tall, leaving 14dp gaps between them.
            val top = rect.top + dp(i * 48 - 84)
            canvas.drawRect(rect.left - dp(48), top, rect.right + dp(48), top + dp(34), paint)
        }
        canvas.restoreToCount(saved)
    }

    private fun drawSignedConfigPill(canvas: Canvas, left: Float, top: Float, right: Float) {
        // The pill is 220dp wide unless the caller's `right` is closer, in which case it stops
        // there.
        val rect = RectF(left, top, min(left + dp(220), right), top + dp(34))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(secondaryTint, 0.13f)
        canvas.drawRoundRect(rect, dp(17).toFloat(), dp(17).toFloat(), paint)
        drawVoteBadgeIcon(canvas, rect.left + dp(21), rect.centerY(), secondaryTint)
        drawCenteredText(canvas, "Konfigurim i nënshkruar", rect.left + dp(42), rect.centerY() + dp(5), 13f, secondaryTint, Paint.Align.LEFT)
    }

    private fun drawVoteChoiceRow(
        canvas: Canvas,
        text: String,
        selected: Boolean,
        left: Float,
        top: Float,
        right: Float
    ) {
        // Text starts 42dp in, which leaves room for the 20dp-offset radio circle and its 9dp
        // radius.
        val textLeft = left + dp(42)
        // The text is measured with the same size and typeface that drawCenteredText later uses
        // for this label, so the width check matches what is actually drawn.
        paint.textSize = 15f * resources.displayMetrics.scaledDensity
        paint.typeface = blackTypeface
        // The row grows rightward to fit long labels but never past width minus 22dp.
        val minRight = paint.measureText(text) + textLeft + dp(18)
        val rect = RectF(left, top, max(right, minRight).coerceAtMost(width.toFloat() - dp(22)), top + dp(42))
        paint.style = Paint.Style.FILL
        // Selected rows get a light tint fill and a tint border. Unselected rows get a near-white
        // fill and a neutral border.
        paint.color = if (selected) MigjeniUi.colorWithAlpha(tint, 0.08f) else MigjeniUi.colorWithAlpha(Color.WHITE, 0.82f)
        canvas.drawRoundRect(rect, dp(9).toFloat(), dp(9).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        paint.color = if (selected) tint else MigjeniUi.Colors.Line
        canvas.drawRoundRect(rect, dp(9).toFloat(), dp(9).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2.2f)
        paint.color = if (selected) tint else MigjeniUi.Colors.SecondaryInk
        canvas.drawCircle(rect.left + dp(20), rect.centerY(), dp(9).toFloat(), paint)
        // The inner 5dp dot is drawn only for selected rows, in the same colour as the ring.
        if (selected) {
            paint.style = Paint.Style.FILL
            canvas.drawCircle(rect.left + dp(20), rect.centerY(), dp(5).toFloat(), paint)
        }
        drawCenteredText(canvas, text, textLeft, rect.centerY() + dp(5), 15f, MigjeniUi.Colors.Ink, Paint.Align.LEFT)
    }

    /**
     * A 15dp tinted disc with a check drawn as two strokes. The short stroke runs down-right and
     * the long one runs up-right from the same joint.
     */
    private fun drawVoteBadgeIcon(canvas: Canvas, x: Float, y: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(color, 0.13f)
        canvas.drawCircle(x, y, dp(15).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = color
        canvas.drawLine(x - dp(5), y - dp(2), x - dp(1), y + dp(4), paint)
        canvas.drawLine(x - dp(1), y + dp(4), x + dp(7), y - dp(7), paint)
    }

    /**
     * The track is 10dp tall. The filled part is track width × fraction, so 0.74 on a 200dp track
     * fills 148dp. A fraction of 0 draws an empty rect and any value above 1 runs past `right`.
     */
    private fun drawBar(canvas: Canvas, left: Float, top: Float, right: Float, fraction: Float, color: Int) {
        val track = RectF(left, top, right, top + dp(10))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.Colors.GroupedBackground
        canvas.drawRoundRect(track, dp(5).toFloat(), dp(5).toFloat(), paint)
        paint.color = color
        canvas.drawRoundRect(RectF(track.left, track.top, track.left + track.width() * fraction, track.bottom), dp(5).toFloat(), dp(5).toFloat(), paint)
    }

    /**
     * A fixed 29dp-tall row with a check at 20dp and the label starting at 42dp from its left.
     */
    private fun drawTrustRow(canvas: Canvas, text: String, top: Float, color: Int, left: Float, right: Float) {
        val rect = RectF(left, top, right, top + dp(29))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(color, 0.10f)
        canvas.drawRoundRect(rect, dp(9).toFloat(), dp(9).toFloat(), paint)
        drawCenteredText(canvas, "✓", rect.left + dp(20), rect.centerY() + dp(5), 17f, color)
        drawCenteredText(canvas, text, rect.left + dp(42), rect.centerY() + dp(5), 14f, MigjeniUi.Colors.Ink, Paint.Align.LEFT)
    }

    private fun drawPill(canvas: Canvas, text: String, left: Float, top: Float, color: Int) {
        paint.textSize = 13f * resources.displayMetrics.scaledDensity
        paint.typeface = blackTypeface
        // Example: left 24dp with 60dp of text gives max(106, 90) + 24 = 130dp, capped at view width
        // minus 14dp.
        val right = min(max(dp(106).toFloat(), paint.measureText(text) + dp(30)) + left, width.toFloat() - dp(14))
        val rect = RectF(left, top, right, top + dp(32))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(color, 0.12f)
        canvas.drawRoundRect(rect, dp(16).toFloat(), dp(16).toFloat(), paint)
        // The label is centred in the pill. If the cap shortens the pill, long text can spill past
        // both ends equally.
        drawCenteredText(canvas, text, rect.centerX(), rect.centerY() + dp(5), 13f, color)
    }

    private fun drawBottomNote(canvas: Canvas, text: String) {
        // A 36dp strip inset 18dp from the sides, ending 18dp above the bottom edge.
        val rect = RectF(dp(18).toFloat(), height.toFloat() - dp(54), width.toFloat() - dp(18), height.toFloat() - dp(18))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.82f)
        canvas.drawRoundRect(rect, dp(10).toFloat(), dp(10).toFloat(), paint)
        drawCenteredText(canvas, text, rect.centerX(), rect.centerY() + dp(5), 13f, secondaryTint)
    }

    private fun drawSoftPanel(canvas: Canvas, rect: RectF, fill: Int, stroke: Int) {
        paint.style = Paint.Style.FILL
        // Diagonal gradient from the caller's fill to a 62%-alpha grouped background. It is
        // cleared right after the fill so the stroke is drawn in a solid colour.
        paint.shader = LinearGradient(rect.left, rect.top, rect.right, rect.bottom, intArrayOf(fill, MigjeniUi.colorWithAlpha(MigjeniUi.Colors.GroupedBackground, 0.62f)), null, Shader.TileMode.CLAMP)
        canvas.drawRoundRect(rect, dp(12).toFloat(), dp(12).toFloat(), paint)
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        paint.color = MigjeniUi.colorWithAlpha(stroke, 0.22f)
        canvas.drawRoundRect(rect, dp(12).toFloat(), dp(12).toFloat(), paint)
    }

    /**
     * A smaller version of drawVoteBadgeIcon, with a 13dp disc and a slightly different check.
     */
    private fun drawMiniSeal(canvas: Canvas, x: Float, y: Float, color: Int) {
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(color, 0.13f)
        canvas.drawCircle(x, y, dp(13).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        paint.color = color
        canvas.drawLine(x - dp(5), y, x - dp(1), y + dp(4), paint)
        canvas.drawLine(x - dp(1), y + dp(4), x + dp(7), y - dp(6), paint)
    }

    /**
     * The card is 36dp tall. The title and percentage share a baseline 14dp below the top, and the
     * 10dp bar sits 11dp above the bottom, so its lower edge is 1dp below the card.
     */
    private fun drawNamedResultLine(canvas: Canvas, title: String, fraction: Float, left: Float, top: Float, right: Float, color: Int) {
        val rect = RectF(left, top, right, top + dp(36))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.78f)
        canvas.drawRoundRect(rect, dp(10).toFloat(), dp(10).toFloat(), paint)
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(MigjeniUi.Colors.Ink, 0.88f)
        paint.textSize = 12f * resources.displayMetrics.scaledDensity
        paint.typeface = blackTypeface
        paint.textAlign = Paint.Align.LEFT
        canvas.drawText(title, rect.left + dp(14), rect.top + dp(14), paint)
        paint.textAlign = Paint.Align.RIGHT
        // toInt truncates toward zero rather than rounding, so the label never exceeds the true
        // percentage.
        canvas.drawText("${(fraction * 100).toInt()}%", rect.right - dp(14), rect.top + dp(14), paint)
        drawBar(canvas, rect.left + dp(14), rect.bottom - dp(11), rect.right - dp(14), fraction, color)
    }

    private fun drawResultsVerificationStrip(canvas: Canvas, left: Float, top: Float, right: Float) {
        val rect = RectF(left, top, right, top + dp(30))
        paint.style = Paint.Style.FILL
        paint.color = MigjeniUi.colorWithAlpha(Color.WHITE, 0.82f)
        canvas.drawRoundRect(rect, dp(9).toFloat(), dp(9).toFloat(), paint)
        drawMiniSeal(canvas, rect.left + dp(24), rect.centerY(), secondaryTint)
        drawCenteredText(canvas, "verifikuar në telefon", rect.left + dp(46), rect.centerY() + dp(5), 12.5f, MigjeniUi.Colors.SecondaryInk, Paint.Align.LEFT)
    }

    /**
     * `y` is a text baseline, not a centre, so callers add about 5dp to a centreY for vertical
     * centring. Despite the name, the caller can pass LEFT or RIGHT as the alignment.
     */
    private fun drawCenteredText(
        canvas: Canvas,
        text: String,
        x: Float,
        y: Float,
        sizeSp: Float,
        color: Int,
        align: Paint.Align = Paint.Align.CENTER
    ) {
        paint.style = Paint.Style.FILL
        paint.color = color
        // Multiplying by scaledDensity turns the sp size into pixels, so the user's font scale
        // setting affects it.
        paint.textSize = sizeSp * resources.displayMetrics.scaledDensity
        paint.typeface = blackTypeface
        paint.textAlign = align
        canvas.drawText(text, x, y, paint)
    }

    /**
     * Returns a new rect and leaves the argument unchanged. A value larger than half the width or
     * height would produce an inverted rect.
     */
    private fun insetCopy(rect: RectF, value: Float): RectF = RectF(
        rect.left + value,
        rect.top + value,
        rect.right - value,
        rect.bottom - value
    )

    private fun radius(): Float = dp(12).toFloat()
    private fun dp(value: Int): Int = MigjeniUi.dp(context, value)
    /**
     * Float overload for sub-dp sizes. For example, 1.2f at density 3.0 gives 3.6px.
     */
    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    private companion object {
        /**
         * Geographic bounds of the map bitmap, in degrees. mapX and mapY project points against
         * these four values, so they have to match the image.
         */
        const val TIRANA_MAP_WEST = 19.812489814758294
        const val TIRANA_MAP_EAST = 19.827510185241692
        const val TIRANA_MAP_NORTH = 41.32264534821669
        const val TIRANA_MAP_SOUTH = 41.315554458913994

        /**
         * Six [latitude, longitude] vertices, traced in order and closed by drawRealVotingPolygon.
         */
        val PROTEST_POLYGON = arrayOf(
            doubleArrayOf(41.3217, 19.8172),
            doubleArrayOf(41.3212, 19.8216),
            doubleArrayOf(41.3190, 19.8228),
            doubleArrayOf(41.3167, 19.8226),
            doubleArrayOf(41.3165, 19.8191),
            doubleArrayOf(41.3189, 19.8173)
        )
    }
}
