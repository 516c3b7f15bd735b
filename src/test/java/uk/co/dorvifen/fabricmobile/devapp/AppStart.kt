/*
 * A Robolectric test that asserts nothing: it launches the splash activity, then keeps launching
 * whichever activity the app starts next, up to twelve screens, printing each screen's visible
 * texts, any new toast and any newly shown dialog, and saving PNGs of them. Native graphics mode
 * and the fixed 360dp by 640dp xhdpi qualifiers make the saved images real renders at a set size.
 * The toast count and the last dialog are carried between screens so that each is reported only
 * once.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.StubServer

/**
 * The start command (not a test; see README): starts the stand-in server and the app from its
 * launcher activity, with the deep link given as -Dstart.uri if any, follows each activity that the
 * app starts, and for each screen prints the activity's name and the texts it shows and saves a PNG
 * under target/screens/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {

    /**
     * Wiped and recreated when the class is instantiated, so only this run's images are left.
     */
    private val screens = File("target/screens").apply { deleteRecursively(); mkdirs() }
    private var shownToasts = 0
    private var lastDialog: Dialog? = null

    @Test
    fun start() {
        StubServer.start()
        val app = RuntimeEnvironment.getApplication()
        // A blank property counts as absent, and the launch is then ACTION_MAIN with no data.
        val uri = System.getProperty("start.uri")?.takeIf { it.isNotBlank() }
        var intent: Intent? = Intent(app, SplashActivity::class.java).apply {
            action = if (uri == null) Intent.ACTION_MAIN else Intent.ACTION_VIEW
            uri?.let { data = Uri.parse(it) }
        }
        var screen = 0
        // The cap of 12 ends a run in which the app keeps starting activities; a null intent means
        // nothing was started before AppHost's quiet time ran out.
        while (intent != null && screen < 12) {
            val activity = AppHost.launch(intent)
            // The next intent is taken before the report, so the looper has already run the
            // screen's posted work and the report shows what it loaded.
            intent = AppHost.nextStartedActivity()
            report(++screen, activity)
        }
        println(if (intent == null) "The app settled." else "Stopped after $screen screens.")
    }

    private fun report(number: Int, activity: Activity) {
        val name = activity.javaClass.name
        println("== Screen $number: $name")
        val intent = activity.intent
        // Only a non-launcher action or attached data is printed.
        if (intent.action !in listOf(null, Intent.ACTION_MAIN) || intent.data != null) println("   (intent: ${intent.action ?: ""} ${intent.dataString ?: ""})")
        texts(activity.window.decorView).forEach { println("   $it") }
        val toasts = ShadowToast.shownToastCount()
        // ShadowToast counts every toast shown so far, so only a rise since the last screen means
        // this screen showed one, and only the latest text is printed.
        if (toasts > shownToasts) println("   toast: " + ShadowToast.getTextOfLatestToast())
        shownToasts = toasts
        save(activity.window.decorView, "%02d-%s".format(number, activity.javaClass.simpleName))
        val dialog = ShadowDialog.getLatestDialog()
        // The identity comparison keeps a dialog left over from an earlier screen from being
        // reported again.
        if (dialog != null && dialog !== lastDialog && dialog.isShowing) {
            println("   dialog:")
            texts(dialog.window!!.decorView).forEach { println("     $it") }
            save(dialog.window!!.decorView, "%02d-%s-dialog".format(number, activity.javaClass.simpleName))
        }
        lastDialog = dialog
    }

    /** The texts of the visible text views, in layout order. */
    private fun texts(view: View): List<String> = when {
        // An invisible or gone view hides its whole subtree.
        view.visibility != View.VISIBLE -> emptyList()
        // Blank texts are dropped after trimming.
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun save(view: View, name: String) {
        // A window that has not been laid out yet is measured at exactly the screen width and at
        // most the screen height, so that the bitmap gets a nonzero size.
        if (view.width == 0 || view.height == 0) {
            val metrics = view.resources.displayMetrics
            view.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.AT_MOST))
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        }
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File(screens, "$name.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   saved ${file.path}")
    }
}
