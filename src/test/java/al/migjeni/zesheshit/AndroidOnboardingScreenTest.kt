/*
 * Robolectric tests that drive the onboarding screen by finding TextViews by their exact text and
 * clicking them. They check that the page advances, that the trust sequence runs on its timer and
 * can be tapped through, that saved state restores the page, step and details, and that both
 * finishing buttons call the callback. Each screen is set as the activity's content, and every
 * finish call is counted in finished.
 */
package al.migjeni.zesheshit

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AndroidOnboardingScreenTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private var finished = 0

    /**
     * A saved bundle, when given, restores the earlier page, step and details state; each call
     * replaces the activity's content.
     */
    private fun screen(saved: Bundle? = null) =
        AndroidOnboardingScreen(activity, saved) { finished += 1 }.also { activity.setContentView(it) }

    @Test
    fun vazhdoAdvancesAndClosesTheDetails() {
        val screen = screen()
        assertNotNull(find(screen, "Voto kërkesat e protestës"))
        click(screen, "Shiko më shumë  ↓")
        assertNotNull(find(screen, "Mbyll  ↑"))
        // Advancing to the next page also closes the open details.
        click(screen, "Vazhdo")
        assertNotNull(find(screen, "Në fillim duhet të verifikosh praninë se je vërtet në protestë"))
        assertNull(find(screen, "Mbyll  ↑"))
    }

    @Test
    fun trustPageShowsItsSequenceUntilTappedThroughThenItsSummary() {
        val screen = trustPage()
        assertNotNull(find(screen, "Brenda zonës"))
        // While the sequence is running, the page shows no buttons.
        assertNull("no controls while the sequence runs", find(screen, "Vazhdo"))
        // Idling the main looper for 2.8 s lets the sequence timer move on by exactly one moment.
        ShadowLooper.idleMainLooper(2_800, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertNotNull("the timer advances one moment", find(screen, "Në orar"))
        // The remaining taps step through the moments until the summary card and the controls
        // appear.
        repeat(4) { tapTrustCard(screen) }
        val summary = all(screen).filterIsInstance<TrustSummaryCardView>().single()
        // The height spec is UNSPECIFIED, so the measured height comes from the card's own
        // onMeasure.
        summary.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
        assertTrue(summary.measuredHeight > 0)
        assertNotNull(find(screen, "Vazhdo"))
        assertNotNull(find(screen, "Kapërce"))
    }

    @Test
    fun savedStateKeepsPageStepAndDetails() {
        val screen = trustPage()
        tapTrustCard(screen)
        // saveState writes into the bundle; the old screen is disposed before a new one is built
        // from that bundle.
        val bundle = Bundle().also(screen::saveState)
        screen.dispose()
        val restored = screen(bundle)
        assertNotNull(find(restored, "Në orar"))

        // The details state is checked separately, on a screen built without a bundle.
        val details = screen()
        click(details, "Shiko më shumë  ↓")
        val again = screen(Bundle().also(details::saveState))
        assertNotNull(find(again, "Mbyll  ↑"))
        // Neither saving nor restoring state may fire the finish callback.
        assertEquals(0, finished)
    }

    @Test
    fun skipAndTheLastPageButtonFinish() {
        val screen = screen()
        click(screen, "Kapërce")
        assertEquals(1, finished)
        // The page index under this key opens the screen directly on page 5, where the Vazhdo
        // button is not shown.
        val last = screen(Bundle().apply { putInt("migjeni.onboarding_page", 5) })
        assertNull(find(last, "Vazhdo"))
        click(last, "Hyr në aplikacion")
        assertEquals(2, finished)
    }

    /**
     * Two presses of Vazhdo move from the first page to the trust page.
     */
    private fun trustPage() = screen().also {
        click(it, "Vazhdo")
        click(it, "Vazhdo")
    }

    /** The hint's card sits in the clickable sequence page. */
    private fun tapTrustCard(screen: View) =
        find(screen, "Prek për të kaluar më shpejt")!!.let { (it.parent as View).parent as View }.performClick()

    /**
     * Collects the view and all of its descendants depth-first, with each parent before its
     * children.
     */
    private fun all(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun find(root: View, text: String): TextView? =
        all(root).filterIsInstance<TextView>().firstOrNull { it.text.toString() == text }

    private fun click(root: View, text: String) {
        // Asserting first makes a missing label fail with its text instead of a null pointer
        // exception.
        assertNotNull("no view shows \"$text\"", find(root, text))
        find(root, text)!!.performClick()
    }
}
