/*
 * Builds a multi-page onboarding screen in code and rebuilds it completely whenever its state
 * changes. render() clears all children, adds a scrolling content area and a controls strip
 * beneath it, then starts the trust timer if needed. Four fields hold the state: page index, trust
 * step, trust completion and the details toggle. The constructor reads them back from a Bundle and
 * saveState writes them, so the host must call saveState to keep them across recreation. On the
 * "trust" page a main-looper Handler steps through a fixed list of moments before the summary and
 * the navigation buttons appear. The host must call dispose when the view goes away.
 */
package al.migjeni.zesheshit

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.view.animation.DecelerateInterpolator
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import kotlin.math.max
import kotlin.math.min

/**
 * A nullable savedInstanceState means a fresh start, and every restored field then falls back to 0
 * or false. onFinish is called both from the primary button on the last page and from the skip
 * button, so the host must handle either path.
 */
internal class AndroidOnboardingScreen(
    context: Context,
    savedInstanceState: Bundle?,
    private val onFinish: () -> Unit
) : LinearLayout(context) {

    /**
     * Bound to the main looper so that trustAdvance runs on the UI thread, where render() is
     * allowed to rebuild child views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only by dispose. trustAdvance and the posted inset re-render both check it before
     * touching views.
     */
    private var disposed = false
    /**
     * Restored without a range check. Lookups through currentPage() clamp it, so a saved value of
     * 9 shows the last of the six pages.
     */
    private var pageIndex = savedInstanceState?.getInt(SAVED_ONBOARDING_PAGE, 0) ?: 0
    /**
     * Index into TrustMoment.moments. trustSequencePage() clamps it to the last index before
     * reading.
     */
    private var trustSequenceStep = savedInstanceState?.getInt(SAVED_TRUST_STEP, 0) ?: 0
    /**
     * Once true, the trust page shows the summary card and the navigation buttons. Nothing here
     * sets it back to false.
     */
    private var trustSequenceComplete = savedInstanceState?.getBoolean(SAVED_TRUST_COMPLETE, false) ?: false
    /**
     * Shared by every non-verify page. Moving to the next page resets it, so each page starts
     * collapsed.
     */
    private var detailsExpanded = savedInstanceState?.getBoolean(SAVED_DETAILS_EXPANDED, false) ?: false
    /**
     * Stored in pixels and zero until the first inset dispatch. The first render therefore uses
     * only the fixed minimum paddings.
     */
    private var systemTopInset = 0
    private var systemBottomInset = 0

    private val blackTypeface = Typeface.create("sans-serif-black", Typeface.BOLD)
    private val boldTypeface = Typeface.create("sans-serif", Typeface.BOLD)

    /**
     * Timer step for the trust sequence. Each run moves one moment forward and re-renders. With
     * five moments (last index 4), runs take the step from 0 up to 4. The run after that marks the
     * sequence complete, and render() then shows the summary. The guard makes a stale run do
     * nothing if the page has changed or the sequence has already finished.
     */
    private val trustAdvance = object : Runnable {
        override fun run() {
            if (disposed) return
            if (currentPage().id != "trust" || trustSequenceComplete) return
            if (trustSequenceStep < TrustMoment.moments.lastIndex) {
                trustSequenceStep += 1
                render()
                handler.postDelayed(this, TRUST_STEP_DELAY_MS)
            } else {
                trustSequenceComplete = true
                render()
            }
        }
    }

    /**
     * The initial render happens before any insets arrive. The listener then triggers a second
     * render once real inset values are known.
     */
    init {
        orientation = VERTICAL
        setBackgroundColor(MigjeniUi.Colors.PageBackground)
        // The insets are returned unchanged rather than consumed.
        setOnApplyWindowInsetsListener { _, insets ->
            updateSystemInsets(insets)
            insets
        }
        render()
    }

    /**
     * The keys must match those read in the field initialisers, or state will silently reset to
     * defaults on recreation.
     */
    fun saveState(outState: Bundle) {
        outState.putInt(SAVED_ONBOARDING_PAGE, pageIndex)
        outState.putInt(SAVED_TRUST_STEP, trustSequenceStep)
        outState.putBoolean(SAVED_TRUST_COMPLETE, trustSequenceComplete)
        outState.putBoolean(SAVED_DETAILS_EXPANDED, detailsExpanded)
    }

    /**
     * Removes queued trust steps. A re-render already posted by updateSystemInsets is not removed
     * here, but it checks disposed itself.
     */
    fun dispose() {
        disposed = true
        handler.removeCallbacks(trustAdvance)
    }

    /**
     * Order matters here. Pending trust steps are cancelled first, so no timer from the old views
     * survives the rebuild. The content scroll gets height 0 with weight 1, so it takes whatever
     * space the controls leave. runTrustSequenceIfNeeded comes last because it may call render()
     * again. That nested call stops after one level because the completion flag is already set.
     */
    private fun render() {
        handler.removeCallbacks(trustAdvance)
        removeAllViews()
        addView(contentScroll(), LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        addView(controls())
        runTrustSequenceIfNeeded()
    }

    /**
     * Re-renders only when either inset actually changes, so repeated dispatches with equal values
     * cost nothing. The rebuild is posted to a later main-loop message rather than run inside the
     * inset dispatch.
     */
    private fun updateSystemInsets(insets: WindowInsets) {
        val newTop = insets.systemWindowInsetTop
        val newBottom = insets.systemWindowInsetBottom
        if (newTop == systemTopInset && newBottom == systemBottomInset) return

        systemTopInset = newTop
        systemBottomInset = newBottom
        if (!disposed) {
            post {
                if (!disposed) render()
            }
        }
    }

    /**
     * Turning off clipToPadding lets the page scroll through the top padding, which includes the
     * system top inset.
     */
    private fun contentScroll(): ScrollView {
        return ScrollView(context).apply {
            overScrollMode = OVER_SCROLL_IF_CONTENT_SCROLLS
            clipToPadding = false
            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(pageOuterPadding(), contentTopPadding(), pageOuterPadding(), contentBottomPadding())

                addOnboardingPage(this)
            })
        }
    }

    /**
     * Chooses one of three layouts. On the trust page, the sequence is shown until it completes
     * and the summary afterwards; every other page uses the standard layout. Width comes from
     * pageWidth(), not from the container.
     */
    private fun addOnboardingPage(container: LinearLayout) {
        val page = currentPage()
        val pageView = when {
            page.id == "trust" && !trustSequenceComplete -> trustSequencePage()
            page.id == "trust" -> trustSummaryPage()
            else -> standardOnboardingPage(page)
        }

        container.addView(pageView, pageLayoutParams())
        // Runs on every render, so toggling details or stepping the trust sequence also replays
        // the page's fade-in.
        animateLightly(pageView, dp(10), MOTION_PAGE_MS)
    }

    /**
     * Hero graphic, then the title block, then details. Only the "verify" page shows its details
     * permanently; the other pages use the expand toggle.
     */
    private fun standardOnboardingPage(page: OnboardingPage): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.START

        addView(
            OnboardingHeroView(context, page.id, page.tint, page.secondaryTint).apply {
                contentDescription = page.title
            },
            LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, heroHeight(page.id)).apply {
                setMargins(0, 0, 0, heroBottomMargin(page.id))
            }
        )

        addView(titleBlock(page), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        if (page.id == "verify") {
            addView(alwaysVisibleDetailsSection(page), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        } else {
            addView(moreSection(page), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }

    /**
     * Title and summary drop their font padding, so the spacing comes only from the explicit
     * padding values, which shrink on compact heights.
     */
    private fun titleBlock(page: OnboardingPage): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.START
        setPadding(0, 0, 0, dp(if (isCompactHeight()) 14 else 18))

        addView(TextView(context).apply {
            text = page.title
            textSize = titleTextSize(page)
            typeface = blackTypeface
            setTextColor(MigjeniUi.Colors.Ink)
            setLineSpacing(0f, 0.98f)
            includeFontPadding = false
        })
        addView(TextView(context).apply {
            text = page.summary
            textSize = summaryTextSize()
            typeface = boldTypeface
            setTextColor(MigjeniUi.Colors.SecondaryInk)
            setLineSpacing(0f, 1.10f)
            setPadding(0, dp(if (isCompactHeight()) 10 else 12), 0, 0)
            includeFontPadding = false
        })
    }

    /**
     * The toggle flips detailsExpanded and rebuilds the whole screen. The button label and the
     * detail panel are both derived from that flag during the next render.
     */
    private fun moreSection(page: OnboardingPage): View = LinearLayout(context).apply {
        orientation = VERTICAL

        addView(Button(context).apply {
            text = if (detailsExpanded) "Mbyll  ↑" else "Shiko më shumë  ↓"
            isAllCaps = false
            textSize = moreButtonTextSize()
            typeface = blackTypeface
            setTextColor(page.tint)
            gravity = Gravity.CENTER_VERTICAL or Gravity.START
            minHeight = moreButtonHeight()
            setPadding(dp(20), 0, dp(20), 0)
            background = MigjeniUi.roundedDrawable(context, MigjeniUi.Colors.ElevatedBackground, MigjeniUi.Radius.Control, MigjeniUi.colorWithAlpha(page.tint, 0.18f))
            setOnClickListener {
                detailsExpanded = !detailsExpanded
                render()
            }
        }, LayoutParams(LayoutParams.MATCH_PARENT, moreButtonHeight()))

        if (detailsExpanded) {
            val detailView = TextView(context).apply {
                text = page.details
                textSize = 16f
                setTextColor(MigjeniUi.Colors.SecondaryInk)
                setLineSpacing(0f, 1.16f)
                setPadding(dp(16), dp(14), dp(16), dp(14))
                background = MigjeniUi.roundedDrawable(context, MigjeniUi.Colors.GroupedBackground, MigjeniUi.Radius.Panel, MigjeniUi.colorWithAlpha(page.tint, 0.24f))
            }
            addView(detailView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, dp(10), 0, 0)
            })
            animateLightly(detailView, dp(6), MOTION_DETAIL_MS)
        }
    }

    /**
     * Same styling as the expanded panel in moreSection, but always present and slightly smaller
     * on compact heights.
     */
    private fun alwaysVisibleDetailsSection(page: OnboardingPage): View = TextView(context).apply {
        text = page.details
        textSize = if (isCompactHeight()) 15f else 16f
        setTextColor(MigjeniUi.Colors.SecondaryInk)
        setLineSpacing(0f, 1.16f)
        setPadding(dp(16), dp(14), dp(16), dp(14))
        background = MigjeniUi.roundedDrawable(context, MigjeniUi.Colors.GroupedBackground, MigjeniUi.Radius.Panel, MigjeniUi.colorWithAlpha(page.tint, 0.24f))
    }

    /**
     * The whole page is clickable, so a tap anywhere calls advanceTrustSequenceNow. The clamp
     * keeps the moments lookup in range even if a restored step is too large.
     */
    private fun trustSequencePage(): View {
        val moment = TrustMoment.moments[min(trustSequenceStep, TrustMoment.moments.lastIndex)]
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            isClickable = true
            isFocusable = true
            setOnClickListener { advanceTrustSequenceNow() }

            addView(LinearLayout(context).apply {
                orientation = VERTICAL
                gravity = Gravity.CENTER_HORIZONTAL
                setPadding(
                    dp(24),
                    dp(24),
                    dp(24),
                    if (isCompactHeight()) dp(24) else dp(30)
                )
                background = MigjeniUi.roundedDrawable(context, MigjeniUi.Colors.ElevatedBackground, MigjeniUi.Radius.Floating, MigjeniUi.colorWithAlpha(moment.tint, 0.20f))
                elevation = dp(10).toFloat()

                // The rail receives the current step, so it is redrawn from scratch for each
                // moment rather than animated between moments.
                addView(
                    TrustProgressRailView(context, trustSequenceStep, moment.tint),
                    LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dp(28)).apply {
                        setMargins(0, 0, 0, dp(if (isCompactHeight()) 20 else 28))
                    }
                )
                addView(
                    TrustSequenceGraphicView(context, moment, trustSequenceStep),
                    LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, trustGraphicHeight()).apply {
                        setMargins(0, 0, 0, if (isCompactHeight()) dp(18) else dp(26))
                    }
                )
                addView(TextView(context).apply {
                    text = moment.title
                    textSize = trustTitleTextSize()
                    typeface = blackTypeface
                    setTextColor(MigjeniUi.Colors.Ink)
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 0.96f)
                    includeFontPadding = false
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(TextView(context).apply {
                    text = moment.detail
                    textSize = trustDetailTextSize()
                    typeface = boldTypeface
                    setTextColor(MigjeniUi.Colors.SecondaryInk)
                    gravity = Gravity.CENTER
                    setLineSpacing(0f, 1.12f)
                    setPadding(dp(10), dp(if (isCompactHeight()) 12 else 16), dp(10), 0)
                    includeFontPadding = false
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
                addView(TextView(context).apply {
                    text = "Prek për të kaluar më shpejt"
                    textSize = 13f
                    typeface = blackTypeface
                    setTextColor(MigjeniUi.colorWithAlpha(MigjeniUi.Colors.SecondaryInk, 0.84f))
                    gravity = Gravity.CENTER
                    setPadding(0, if (isCompactHeight()) dp(24) else dp(30), 0, 0)
                    includeFontPadding = false
                }, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
            }, LayoutParams(controlWidth(), LayoutParams.WRAP_CONTENT))

            // The official statement sits outside the elevated card and follows the page width,
            // while the card uses controlWidth().
            addView(officialStatement(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(0, if (isCompactHeight()) dp(26) else dp(34), 0, 0)
            })
        }
    }

    /**
     * Shown only after the sequence completes. It repeats the official statement below the summary
     * card.
     */
    private fun trustSummaryPage(): View = LinearLayout(context).apply {
        orientation = VERTICAL
        gravity = Gravity.CENTER_HORIZONTAL

        addView(TrustSummaryCardView(context), LayoutParams(controlWidth(), LayoutParams.WRAP_CONTENT))
        addView(officialStatement(), LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, dp(if (isCompactHeight()) 26 else 34), 0, 0)
        })
    }

    private fun officialStatement(): View = TextView(context).apply {
        text = "Votim qytetar, jo zgjedhje zyrtare."
        textSize = 16f
        typeface = blackTypeface
        setTextColor(MigjeniUi.Colors.SecondaryInk)
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    /**
     * During the trust sequence, controlsFollowPageContent is false. The strip then holds only the
     * page dots with smaller paddings, so neither Continue nor Skip is available until the
     * sequence finishes.
     */
    private fun controls(): View {
        val controlsFollowPageContent = currentPage().id != "trust" || trustSequenceComplete
        return LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(
                pageOuterPadding(),
                controlsTopPadding(controlsFollowPageContent),
                pageOuterPadding(),
                controlsBottomPadding(controlsFollowPageContent)
            )

            addView(pageDots(), LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, pageIndicatorHeight()).apply {
                setMargins(0, 0, 0, if (controlsFollowPageContent) dp(12) else 0)
            })

            // On the last page the primary button calls onFinish. On any other page it moves to
            // the next page and collapses the details. Arriving at the trust page this way starts
            // its timer through render().
            if (controlsFollowPageContent) {
                addView(
                    MigjeniUi.primaryButton(
                        context,
                        if (pageIndex == OnboardingPage.pages.lastIndex) "Hyr në aplikacion" else "Vazhdo"
                    ) {
                        if (pageIndex == OnboardingPage.pages.lastIndex) {
                            onFinish()
                        } else {
                            pageIndex += 1
                            detailsExpanded = false
                            render()
                        }
                    },
                    LayoutParams(controlWidth(), primaryControlHeight())
                )
                addView(Button(context).apply {
                    text = "Kapërce"
                    isAllCaps = false
                    textSize = skipButtonTextSize()
                    typeface = blackTypeface
                    setTextColor(MigjeniUi.Colors.SecondaryInk)
                    background = null
                    minHeight = skipControlHeight()
                    setOnClickListener { onFinish() }
                }, LayoutParams(controlWidth(), skipControlHeight()))
                // Animates the whole controls container, but only when the buttons are present.
                animateLightly(this, dp(6), MOTION_CONTROLS_MS)
            }
        }
    }

    /**
     * One dot per page, each 8dp high. The active dot stretches to 24dp wide while inactive dots
     * stay 8dp square, and all share a corner radius of 6.
     */
    private fun pageDots(): View = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        OnboardingPage.pages.forEachIndexed { index, _ ->
            addView(View(context).apply {
                background = MigjeniUi.roundedDrawable(
                    context,
                    if (index == pageIndex) MigjeniUi.Colors.CivicGreen else MigjeniUi.colorWithAlpha(MigjeniUi.Colors.White, 0.82f),
                    6,
                    MigjeniUi.colorWithAlpha(MigjeniUi.Colors.Line, 0.52f)
                )
            }, LinearLayout.LayoutParams(
                if (index == pageIndex) activePageDotWidth() else inactivePageDotSize(),
                inactivePageDotSize()
            ).apply {
                setMargins(dp(5), 0, dp(5), 0)
            })
        }
    }

    /**
     * If animators are turned off system-wide, the sequence jumps to its last step, is marked
     * complete and is rendered at once. That nested render returns early here because of the flag
     * just set. Otherwise the first step is scheduled one delay after this render.
     */
    private fun runTrustSequenceIfNeeded() {
        if (currentPage().id != "trust" || trustSequenceComplete) return
        // With animations turned off the sequence is skipped and the summary is shown directly.
        if (!ValueAnimator.areAnimatorsEnabled()) {
            trustSequenceStep = TrustMoment.moments.lastIndex
            trustSequenceComplete = true
            render()
            return
        }
        handler.postDelayed(trustAdvance, TRUST_STEP_DELAY_MS)
    }

    /**
     * Tap handler. It cancels the pending timer so a tap and the timer cannot both advance within
     * the same delay. render() then schedules a fresh timer for the new step, giving the full
     * delay again.
     */
    private fun advanceTrustSequenceNow() {
        if (currentPage().id != "trust" || trustSequenceComplete) return
        handler.removeCallbacks(trustAdvance)
        if (trustSequenceStep < TrustMoment.moments.lastIndex) {
            trustSequenceStep += 1
        } else {
            trustSequenceComplete = true
        }
        render()
    }

    /**
     * Clamps into 0..lastIndex so an out-of-range restored pageIndex still maps to a page.
     */
    private fun currentPage(): OnboardingPage = OnboardingPage.pages[pageIndex.coerceIn(0, OnboardingPage.pages.lastIndex)]
    /**
     * "verify" gets a taller hero than the other pages. "voice" and "trust" share the default
     * heights except for a 2dp difference on compact screens.
     */
    private fun heroHeight(pageId: String): Int = when (pageId) {
        "voice" -> dp(if (isCompactHeight()) 226 else 248)
        "trust" -> dp(if (isCompactHeight()) 226 else 248)
        "verify" -> dp(if (isCompactHeight()) 316 else 352)
        else -> dp(if (isCompactHeight()) 224 else 248)
    }
    private fun trustGraphicHeight(): Int = dp(if (isCompactHeight()) 178 else 190)
    /**
     * On compact heights, "verify" gets 18dp and the other pages 20dp. Tall screens use 24dp for
     * every page.
     */
    private fun heroBottomMargin(pageId: String): Int = if (isCompactHeight() && pageId == "verify") dp(18) else if (isCompactHeight()) dp(20) else dp(24)
    private fun pageLayoutParams(height: Int = LayoutParams.WRAP_CONTENT): LayoutParams =
        LayoutParams(pageWidth(), height)
    /**
     * Takes the lesser of (screen width minus both outer paddings) and dp(620), then raises it to
     * at least dp(280). On very narrow screens that floor can make the page wider than the space
     * between the paddings.
     */
    private fun pageWidth(): Int = min(resources.displayMetrics.widthPixels - pageOuterPadding() * 2, dp(620)).coerceAtLeast(dp(280))
    /**
     * Same rule as pageWidth() but with a narrower band, between dp(260) and dp(440), for buttons
     * and cards.
     */
    private fun controlWidth(): Int = min(resources.displayMetrics.widthPixels - pageOuterPadding() * 2, dp(440)).coerceAtLeast(dp(260))
    private fun pageOuterPadding(): Int = dp(22)
    /**
     * Takes the larger of (inset plus 24/34dp) and a fixed 52/72dp floor. With no inset on a tall
     * screen the result is dp(72). With a large status bar inset, the inset plus dp(34) wins.
     */
    private fun contentTopPadding(): Int = max(systemTopInset + dp(if (isCompactHeight()) 24 else 34), dp(if (isCompactHeight()) 52 else 72))
    private fun contentBottomPadding(): Int = dp(if (isCompactHeight()) 24 else 32)
    private fun controlsTopPadding(controlsFollowPageContent: Boolean): Int = dp(if (controlsFollowPageContent) 10 else 2)
    /**
     * Same pattern at the bottom: the inset plus a small gap, but never below the fixed floor.
     * Values are smaller while the buttons are hidden.
     */
    private fun controlsBottomPadding(controlsFollowPageContent: Boolean): Int =
        max(dp(if (controlsFollowPageContent) 18 else 12), systemBottomInset + dp(if (controlsFollowPageContent) 10 else 6))
    /**
     * Font size is picked per page id, with a compact-height variant for each. "verify", with the
     * longest title, gets the smallest size. Unlisted ids fall through to 28 or 30.
     */
    private fun titleTextSize(page: OnboardingPage): Float = when {
        page.id == "intro" && isCompactHeight() -> 27f
        page.id == "intro" -> 28.5f
        page.id == "verify" && isCompactHeight() -> 24f
        page.id == "verify" -> 25.5f
        page.id == "voice" && isCompactHeight() -> 25.5f
        page.id == "voice" -> 27f
        isCompactHeight() -> 28f
        else -> 30f
    }
    private fun summaryTextSize(): Float = if (isCompactHeight()) 17f else 18f
    private fun trustTitleTextSize(): Float = if (isCompactHeight()) 31.5f else 34f
    private fun trustDetailTextSize(): Float = if (isCompactHeight()) 18f else 19f
    private fun moreButtonHeight(): Int = dp(if (isCompactHeight()) 54 else 58)
    private fun moreButtonTextSize(): Float = if (isCompactHeight()) 16f else 17f
    private fun pageIndicatorHeight(): Int = dp(24)
    private fun activePageDotWidth(): Int = dp(24)
    private fun inactivePageDotSize(): Int = dp(8)
    private fun primaryControlHeight(): Int = dp(58)
    private fun skipControlHeight(): Int = dp(46)
    private fun skipButtonTextSize(): Float = if (isCompactHeight()) 15f else 16f

    /**
     * When animators are disabled, the view is set to fully visible at rest position. This
     * prevents it from staying transparent because the animation never runs. Otherwise the view
     * starts invisible, offset downward by offsetY, and decelerates into place.
     */
    private fun animateLightly(view: View, offsetY: Int, durationMs: Long) {
        if (!ValueAnimator.areAnimatorsEnabled()) {
            view.alpha = 1f
            view.translationY = 0f
            return
        }
        view.alpha = 0f
        view.translationY = offsetY.toFloat()
        view.animate()
            .alpha(1f)
            .translationY(0f)
            .setDuration(durationMs)
            .setInterpolator(DecelerateInterpolator())
            .start()
    }

    /**
     * Dividing pixel height by the display density gives the height in density-independent units.
     * For example, 2280 px at density 3 gives 760, which is not compact, while 2200 px gives about
     * 733, which is compact.
     */
    private fun isCompactHeight(): Boolean = resources.displayMetrics.heightPixels / resources.displayMetrics.density < 760
    private fun dp(value: Int): Int = MigjeniUi.dp(context, value)

    /**
     * Five moments, so the last index is 4; trustAdvance and advanceTrustSequenceNow both compare
     * the step against it. Tints alternate between two colours.
     */
    data class TrustMoment(
        val title: String,
        val detail: String,
        val tint: Int
    ) {
        companion object {
            val moments = listOf(
                TrustMoment("Brenda zonës", "Votimi hapet vetëm në zonën e protestës.", MigjeniUi.Colors.CivicGreen),
                TrustMoment("Në orar", "Vota pranohet vetëm gjatë orarit të votimit.", MigjeniUi.Colors.SignalBlue),
                TrustMoment("Kod anonim", "Çdo votë merr një kod pa emër.", MigjeniUi.Colors.CivicGreen),
                TrustMoment("Regjistër publik", "Votat shfaqen si rreshta anonimë.", MigjeniUi.Colors.SignalBlue),
                TrustMoment("Rinumërim i hapur", "Rezultatet dalin nga regjistri publik.", MigjeniUi.Colors.CivicGreen)
            )
        }
    }

    /**
     * Six pages, in display order. The ids are compared as plain strings in several helpers, so
     * renaming one silently changes which layout, sizes and trust behaviour that page gets.
     */
    private data class OnboardingPage(
        val id: String,
        val title: String,
        val summary: String,
        val details: String,
        val tint: Int,
        val secondaryTint: Int
    ) {
        companion object {
            val pages = listOf(
                OnboardingPage(
                    id = "intro",
                    title = "Voto kërkesat e protestës",
                    summary =
                        "Tani mund të votosh. Për të votuar duhet të jesh në protestë.",
                    details =
                        "Në kartat e tjera shpjegohet si kontrollohet zona, orari, kodi anonim " +
                            "dhe regjistri publik. Votimi nuk hapet nga shtëpia.",
                    tint = MigjeniUi.Colors.CivicGreen,
                    secondaryTint = MigjeniUi.Colors.SignalBlue
                ),
                OnboardingPage(
                    id = "verify",
                    title = "Në fillim duhet të verifikosh praninë se je vërtet në protestë",
                    summary = "Aplikacioni kontrollon zonën dhe orën para votimit.",
                    details =
                        "Kontrolli i vendndodhjes bëhet vetëm në telefon. Koordinatat nuk dërgohen në server. " +
                            "Serveri merr vetëm votën pasi telefoni konfirmon se je brenda zonës dhe brenda orarit të votimit.",
                    tint = MigjeniUi.Colors.SignalBlue,
                    secondaryTint = MigjeniUi.Colors.CivicGreen
                ),
                OnboardingPage(
                    id = "trust",
                    title = "Nuk ka numër të fshehtë",
                    summary = "Çdo votë e pranuar merr kod anonim dhe futet në regjistrin publik.",
                    details =
                        "Rezultati del nga rinumërimi i regjistrit publik, jo nga një numër i fshehtë. " +
                            "Kodi i votës ndihmon çdo pjesëmarrës të kontrollojë pranimin e votës.",
                    tint = MigjeniUi.Colors.CivicGreen,
                    secondaryTint = MigjeniUi.Colors.SignalBlue
                ),
                OnboardingPage(
                    id = "vote",
                    title = "Voto pyetjet e ditës",
                    summary =
                        "Çdo pyetje ka një zgjedhje. Kërkesat dhe mesazhet mund të ndryshojnë pa përditësuar aplikacionin.",
                    details =
                        "Rregullat, pyetjet dhe alternativat vijnë nga një konfigurim i nënshkruar publikisht. " +
                            "Nuk ka llogari, numër telefoni apo email. Aplikacioni përdor kontroll pajisjeje " +
                            "për të ulur votimet e përsëritura nga e njëjta instancë.",
                    tint = MigjeniUi.Colors.CivicGreen,
                    secondaryTint = MigjeniUi.Colors.WarningAmber
                ),
                OnboardingPage(
                    id = "results",
                    title = "Shiko rezultatet",
                    summary =
                        "Rezultatet rindërtohen nga regjistri publik. Kodi i votës të ndihmon të kontrollosh pranimin.",
                    details =
                        "Pas pranimit, vota shtohet në një regjistër publik anonim. Aplikacioni verifikon zinxhirin " +
                            "e regjistrit dhe numëron rezultatet në telefon. Ky është votim qytetar, jo zgjedhje zyrtare " +
                            "dhe jo provë identiteti.",
                    tint = MigjeniUi.Colors.WarningAmber,
                    secondaryTint = MigjeniUi.Colors.SignalBlue
                ),
                OnboardingPage(
                    id = "voice",
                    title = "Mos lejo të tjerët të flasin për ty!",
                    summary =
                        "Është koha të promovojmë ide, në mënyrë që protesta të mos rrëmbehet nga ata që pretendojnë se përfaqësojnë protestuesit.",
                    details =
                        "Përdore votimin për të shprehur vetë idetë dhe kërkesat që do të shihen në shesh.",
                    tint = MigjeniUi.Colors.CivicGreen,
                    secondaryTint = MigjeniUi.Colors.SignalBlue
                )
            )
        }
    }

    /**
     * TRUST_STEP_DELAY_MS sets both the timer interval and the restart delay after each tap. The
     * MOTION values are animation durations in milliseconds.
     */
    private companion object {
        const val TRUST_STEP_DELAY_MS = 2_800L
        const val MOTION_PAGE_MS = 220L
        const val MOTION_DETAIL_MS = 170L
        const val MOTION_CONTROLS_MS = 180L

        /**
         * Bundle keys shared by saveState and the field initialisers. Changing one of them drops
         * that value for any state saved under the old key.
         */
        const val SAVED_ONBOARDING_PAGE = "migjeni.onboarding_page"
        const val SAVED_TRUST_STEP = "migjeni.onboarding_trust_step"
        const val SAVED_TRUST_COMPLETE = "migjeni.onboarding_trust_complete"
        const val SAVED_DETAILS_EXPANDED = "migjeni.onboarding_details_expanded"
    }
}
