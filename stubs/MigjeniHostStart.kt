// The host's part, not a test: starts MainActivity under Robolectric the way Android launches it,
// with the keystore stand-in installed, the server replacement started and the app's settings
// pointed at it; saves a PNG of the screen it shows and prints that screen's texts. Run it with the
// start command in README.md.
package al.migjeni.zesheshit.stubs

import al.migjeni.zesheshit.MainActivity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class MigjeniHostStart {
    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        val server = VotingServerReplacement.start()
        System.setProperty("migjeni.server_base_url", server.baseUrl)
        System.setProperty("migjeni.config_signing_key_id", server.keyId)
        System.setProperty("migjeni.config_signing_public_key", server.publicKeyBase64Url)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        ShadowLooper.idleMainLooper()
        val screen = activity.window.decorView
        screen.measure(
            View.MeasureSpec.makeMeasureSpec(screen.resources.displayMetrics.widthPixels, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(screen.resources.displayMetrics.heightPixels, View.MeasureSpec.EXACTLY),
        )
        screen.layout(0, 0, screen.measuredWidth, screen.measuredHeight)
        val bitmap = Bitmap.createBitmap(screen.measuredWidth, screen.measuredHeight, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File(System.getProperty("migjeni.start_png", "target/migjeni-start.png")).absoluteFile
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
        texts(screen).forEach(::println)
        server.stop()
    }

    private fun texts(view: View): List<String> = when {
        view is TextView && view.isShown && view.text.isNotBlank() -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
