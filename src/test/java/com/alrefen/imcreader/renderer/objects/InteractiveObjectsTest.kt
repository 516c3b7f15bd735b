/*
 * Robolectric tests of the reader's interactive objects. Each test opens the manifest sample for
 * issue 4343 at one page and finds objects by view id in that page's object container. They cover
 * layout scaled from the 420-unit page width, show and hide actions, links and navigation, images,
 * galleries, panoramas, HTML, inline and floating audio, the HTML widget's JavaScript bridge with
 * its camera, and the custom interface overlay. Activities the reader starts are taken from
 * Robolectric's started-activity queue and built by hand, and private fields are read by
 * reflection. Waits use the until helper of the renderer tests.
 */
package com.alrefen.imcreader.renderer.objects

import android.content.Intent
import android.graphics.Bitmap
import android.hardware.Camera
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.alrefen.imcreader.R
import com.alrefen.imcreader.data.Issue
import com.alrefen.imcreader.renderer.RendererActivity
import com.alrefen.imcreader.renderer.SimpleWebView
import com.alrefen.imcreader.renderer.until
import com.alrefen.imcreader.util.FileHelper
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** The objects of the sample issue (stubs/data/issues/sample-manifest/objects), in the reader. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class InteractiveObjectsTest {

    private var controller: ActivityController<RendererActivity>? = null
    private val reader get() = controller!!.get()
    /**
     * Issue 4343's download folder, shared by every test. open copies the sample into it again
     * each time.
     */
    private val folder = FileHelper.getDownloadDirectory("4343", false)

    @After
    fun close() {
        // Tears down whatever open built; tests that never opened skip this.
        controller?.pause()?.stop()?.destroy()
    }

    /** Opens the sample at a page (its screen in portrait) and gives that page's object layer. */
    private fun open(page: Int): ViewGroup {
        // Overwrites any files left by an earlier test in the same folder.
        File("stubs/data/issues/sample-manifest").copyRecursively(File(folder), overwrite = true)
        val issue = Issue().apply { issueId = 4343L; onSaleDate = 0L; title = "Objects"; rootDirectory = folder }
        val intent = Intent(RuntimeEnvironment.getApplication(), RendererActivity::class.java)
            .putExtra(RendererActivity.INTENT_KEY_ORM_ISSUE, issue).putExtra(RendererActivity.INTENT_KEY_PAGE, page)
        controller = Robolectric.buildActivity(RendererActivity::class.java, intent).setup()
        // Waits for the page's own view as well as a visible pager, because layer looks the page
        // up by its tag.
        until("the page") { reader.viewPager.visibility == View.VISIBLE && reader.viewPager.findViewWithTag<View>("page_$page") != null }
        return layer(page)
    }

    private fun layer(page: Int): ViewGroup {
        // Each pager page is tagged page_<n>. Objects reach objectContainer asynchronously, hence
        // the wait for a first child.
        val objects = reader.viewPager.findViewWithTag<ViewGroup>("page_$page").findViewById<ViewGroup>(R.id.objectContainer)
        until("the objects of page $page") { objects.childCount > 0 }
        return objects
    }

    /**
     * There is no null or type check: an id that is missing, or whose view is not an
     * InteractiveObject, makes the call throw.
     */
    private fun ViewGroup.obj(id: Int): InteractiveObject = findViewById(id)

    /**
     * Takes the next intent the reader started off the queue, so each call sees a newer one. With
     * none left, the call throws.
     */
    private fun started(): Intent = shadowOf(reader).nextStartedActivity

    /**
     * The first child of the content frame, which is the root view the activity set.
     */
    private fun content(activity: android.app.Activity): View = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

    /**
     * Walks up from the owner's class to the first class that declares the field, so private
     * fields of superclasses can be read too. If no class declares it, the call throws.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T> field(owner: Any, name: String): T? =
        generateSequence<Class<*>>(owner.javaClass) { it.superclass }.first { c -> c.declaredFields.any { it.name == name } }
            .getDeclaredField(name).apply { isAccessible = true }.get(owner) as T?

    private fun tap(view: View, action: Int = MotionEvent.ACTION_UP) {
        // With ACTION_DOWN only the down event is sent, for objects that act on touch-down. Either
        // way the looper is then idled to run posted work.
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        if (action == MotionEvent.ACTION_UP) view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun laysOutAPagesObjectsWithTheirNestedObjectsAndOnLoadActions() {
        val objects = open(0)

        assertEquals(14, objects.childCount)
        // Page units become pixels at container width / 420. At 720 px the scale is about 1.714,
        // so object 101's 80 by 50 rounds to 137 by 86 and its offset of 20 becomes about 34.3.
        val scale = objects.width / 420f
        val show = objects.obj(101)
        assertEquals(listOf(Math.round(80 * scale), Math.round(50 * scale)), listOf(show.layoutParams.width, show.layoutParams.height))
        assertEquals(listOf(20 * scale, 20 * scale), listOf(show.x, show.y))
        assertTrue(show.background is BackgroundDrawable)
        val note = objects.obj(110)
        assertEquals(View.INVISIBLE, note.visibility)
        assertFalse(note.isClickable) // userInteractionEnabled 0
        // The container of nested objects shows itself on load, then adds its nested box.
        val nest = objects.obj(120)
        until("the nested objects") { nest.visibility == View.VISIBLE && nest.findViewById<View>(121) != null }
        assertEquals(2, nest.childCount) // and the one without an id, once, through the later layout passes
    }

    @Test
    fun runsTheEventActionsOfTappedObjects() {
        val objects = open(0)
        val note = objects.obj(110)
        val group = listOf(objects.obj(111), objects.obj(112))
        // Visibility of the note followed by the two group members, in that order.
        fun visible() = listOf(note.isVisible) + group.map { it.isVisible }

        objects.obj(101).performClick()
        assertEquals(listOf(true, true, true), visible()) // showObject
        objects.obj(104).performClick()
        assertEquals(listOf(true, false, false), visible()) // hideGroup
        objects.obj(102).performClick()
        assertEquals(listOf(false, false, false), visible()) // hideObject
        objects.obj(103).performClick()
        assertEquals(listOf(false, true, true), visible()) // showGroup
        // After showGroup, the second member's visibleAlpha is 0.8.
        assertEquals(0.8f, group[1].visibleAlpha)
        objects.obj(105).performClick()
        assertEquals(listOf(true, false, false), visible()) // showObjectHideGroup
        objects.obj(106).performClick()
        assertEquals(1, reader.viewPager.currentItem) // uriString {"page":1}
    }

    @Test
    fun followsNavigationObjectsAndLinks() {
        val objects = open(0)

        // Objects 131 to 133 act on a full tap, down then up, and each started intent is taken in
        // turn.
        tap(objects.obj(131))
        var intent = started()
        assertEquals(Intent.ACTION_SEND, intent.action)
        assertEquals(listOf("editor@example.com", "Triathlon"), listOf(intent.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0], intent.getStringExtra(Intent.EXTRA_SUBJECT)))
        tap(objects.obj(132))
        intent = started()
        assertEquals(listOf(Intent.ACTION_VIEW, "market://details?id=uk.co.dorvifen.fabricmobile.devapp"), listOf(intent.action, intent.dataString))
        // The store link is started with FLAG_ACTIVITY_NEW_TASK set.
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        tap(objects.obj(133))
        intent = started()
        assertEquals(SimpleWebView::class.java.name, intent.component!!.className)
        // The web view activity is built from the started intent to check the URL it loads.
        val page = Robolectric.buildActivity(SimpleWebView::class.java, intent).setup().get()
        assertEquals("https://www.example.com/triathlon", shadowOf(content(page) as WebView).lastLoadedUrl)

        tap(objects.obj(130)) // stack 4
        assertEquals(3, reader.viewPager.currentItem)
    }

    @Test
    @Config(qualifiers = "w768dp-h1024dp-xhdpi")
    fun showsImagesTiledWhenLargeAndGalleriesInlineAndFullScreen() {
        // The larger qualifier gives a taller page. Object 202 is then split into two full-width
        // tiles: one 1024 px tall at y 0, and one holding the rest from y 1024.
        val objects = open(1)

        val image = objects.obj(201).getChildAt(0) as ImageView
        until("the image") { image.drawable != null }
        val tiles = objects.obj(202).getChildAt(0) as ViewGroup
        until("the tiles") { tiles.childCount == 2 }
        val tileSizes = (0..1).map { listOf(tiles.getChildAt(it).y.toInt(), tiles.getChildAt(it).layoutParams.width, tiles.getChildAt(it).layoutParams.height) }
        // Tiles are sorted by their y position first, so the check does not depend on the order
        // they were added.
        assertEquals(listOf(listOf(0, tiles.layoutParams.width, 1024), listOf(1024, tiles.layoutParams.width, tiles.layoutParams.height - 1024)), tileSizes.sortedBy { it[0] })

        val strip = (objects.obj(203).getChildAt(0) as HorizontalScrollView).getChildAt(0) as ViewGroup
        assertEquals(listOf("Swim", "Run"), (0..1).map { strip.getChildAt(it).findViewById<TextView>(R.id.galleryText).text.toString() })
        assertNotNull((strip.getChildAt(1).findViewById<ImageView>(R.id.galleryImage)).drawable)
        // The full-screen gallery starts on touch-down, and its activity is built from the started
        // intent.
        tap(objects.obj(204), MotionEvent.ACTION_DOWN)
        val gallery = Robolectric.buildActivity(FullScreenGallery::class.java, started()).setup().get()
        val pager = content(gallery) as ViewPager
        assertEquals(2, pager.adapter!!.count)
        assertEquals("Swim", pager.getChildAt(0).findViewById<TextView>(R.id.galleryText).text.toString())
    }

    @Test
    fun showsPanoramasAndHtmlInlineAndFullScreen() {
        val objects = open(2)

        val strip = (objects.obj(301).getChildAt(0) as HorizontalScrollView).getChildAt(0) as ViewGroup
        assertEquals(2, strip.childCount)
        // The strip is 120 page units tall, scaled the same way as the layout.
        assertEquals(Math.round(120 * objects.width / 420f), strip.layoutParams.height)
        assertEquals(40, (objects.obj(301).getChildAt(0) as HorizontalScrollView).scrollX) // initialOffset
        assertEquals(2, ((objects.obj(307).getChildAt(0) as HorizontalScrollView).getChildAt(0) as ViewGroup).childCount) // image_2 is not there
        // The panorama's inner view takes the click and starts the full-screen panorama.
        objects.obj(302).getChildAt(0).performClick()
        val panorama = Robolectric.buildActivity(FullScreenPanoramaObject::class.java, started()).setup().get()
        val images = (content(panorama) as ViewGroup).getChildAt(0) as ViewGroup
        assertEquals(2, images.childCount)
        assertNotNull((images.getChildAt(1) as ImageView).drawable)

        // Local HTML loads as a file URL from the assets of the issue folder.
        val url = "file://$folder/assets/html/index.html"
        assertEquals(url, shadowOf(objects.obj(303).getChildAt(0) as WebView).lastLoadedUrl)
        assertEquals(url, shadowOf(objects.obj(306).getChildAt(0) as WebView).lastLoadedUrl) // no objectWidth
        assertEquals("https://www.example.com/triathlon", shadowOf(objects.obj(305).getChildAt(0) as WebView).lastLoadedUrl) // isUrl
        // The HTML object opens full screen on touch-down with SCALE_PAGE set. The same intent
        // with ZOOMING_ENABLED false gives a page without built-in zoom controls.
        tap(objects.obj(304), MotionEvent.ACTION_DOWN)
        val intent = started()
        assertTrue(intent.getBooleanExtra(HTMLObject.SCALE_PAGE, false))
        val page = Robolectric.buildActivity(RendererWebView::class.java, intent).setup().get()
        assertEquals(url, shadowOf(content(page) as WebView).lastLoadedUrl)
        assertTrue((content(page) as WebView).settings.builtInZoomControls) // zoomingEnabled
        val unzoomable = Robolectric.buildActivity(RendererWebView::class.java, intent.putExtra(HTMLObject.ZOOMING_ENABLED, false)).setup().get()
        assertFalse((content(unzoomable) as WebView).settings.builtInZoomControls)
        assertNotNull(page.actionBar)
    }

    @Test
    fun playsAudioInlineAndInTheFloatingPlayer() {
        // Every track reports 3000 ms, the length the seek bar and the remaining time show below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val objects = open(3)

        // Object 401 plays through the reader's own audioPlayer. Object 402 opens the floating
        // player fragment, which holds its own mediaPlayer.
        tap(objects.obj(401), MotionEvent.ACTION_DOWN)
        assertTrue(field<MediaPlayer>(reader, "audioPlayer")!!.isPlaying)
        tap(objects.obj(402), MotionEvent.ACTION_DOWN)
        val overlay = reader.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT) as OverlayAudioObject
        val view = overlay.view!!
        val player = field<MediaPlayer>(overlay, "mediaPlayer")!!
        val seekBar = view.findViewById<SeekBar>(R.id.media_controller_seek_bar)
        assertTrue(player.isPlaying)
        assertEquals(3000, seekBar.max)
        // The remaining time shows the 3000 ms length as 00:03.
        assertEquals(listOf("Sample band", "Start beep", "00:03"), listOf(R.id.media_controller_artist, R.id.media_controller_song, R.id.media_controller_time_remaining).map { view.findViewById<TextView>(it).text.toString() })

        val play = view.findViewById<View>(R.id.media_controller_play)
        play.performClick()
        assertFalse(player.isPlaying) // paused
        play.performClick()
        assertTrue(player.isPlaying)
        // A change marked as coming from the user seeks the player. The new position is checked to
        // within 50 ms.
        overlay.onProgressChanged(seekBar, 1500, true)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1500f, player.currentPosition.toFloat(), 50f)
        // Stop leaves the player not playing and at position 0, and play starts it again from
        // there.
        view.findViewById<View>(R.id.media_controller_stop).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(false, 0), listOf(player.isPlaying, player.currentPosition))
        play.performClick()
        assertTrue(player.isPlaying) // plays again after a stop

        // Moving the clock on 4 s passes the end of the 3 s track, and completion removes the
        // fragment.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS) // the end of the track closes the player
        assertNull(reader.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT))
    }

    @Test
    fun closesTheFloatingPlayerWhenItsTrackCannotBeRead() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val objects = open(3)
        // Makes loading this exact path throw, so the floating player has to close instead of
        // staying open.
        ShadowMediaPlayer.addException(DataSource.toDataSource("$folder/assets/sounds/beep.wav"), IOException("unreadable"))

        tap(objects.obj(402), MotionEvent.ACTION_DOWN)
        assertNull(reader.fragmentManager.findFragmentByTag(OverlayAudioObject.OVERLAY_AUDIO_FRAGMENT))
    }

    @Test
    fun leavingAPageStopsItsInlineAudio() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val objects = open(3)
        tap(objects.obj(401), MotionEvent.ACTION_DOWN)
        assertTrue(field<MediaPlayer>(reader, "audioPlayer")!!.isPlaying)

        // Moving to page 1 releases the inline player, and the reader's field becomes null.
        reader.goToPage(1)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(field<MediaPlayer>(reader, "audioPlayer"))
    }

    @Test
    fun theWidgetsPageCommandsStillMoveThePageAfterALeftOrRightMove() {
        // Limpet is the name under which the widget's WebView exposes its JavaScript interface.
        val limpet = shadowOf(open(3).obj(403).getChildAt(0) as WebView).getJavascriptInterface("Limpet") as CrossWalkObject.JavaScriptInterface
        fun bridge(uri: String) {
            // The bridge is called on a worker thread, as WebView calls interface methods, and
            // joined. The looper then runs whatever the call posted to the main thread.
            Thread { limpet.parseUri(uri) }.apply { start(); join() }
            shadowOf(Looper.getMainLooper()).idle()
        }
        // A right move from page 3 goes to 4. The page command sent after it must still move the
        // pager.
        bridge("{\"direction\":\"right\"}")
        assertEquals(4, reader.viewPager.currentItem)
        reader.goToPage(3) // back on the widget's page

        bridge("{\"page\":1}")
        assertEquals(1, reader.viewPager.currentItem)
    }

    @Test
    fun bridgesTheHtmlWidgetToSoundsPagesAndTheCamera() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        // Two cameras are registered so the switch button has a second one to open.
        listOf(0, 1).forEach { ShadowCamera.addCameraInfo(it, Camera.CameraInfo()) }
        // A static flag, so it is reset before the reader opens.
        RendererActivity.hasMovedPage = false
        val objects = open(3)
        val widget = objects.obj(403).getChildAt(0) as WebView
        assertEquals("file://$folder/assets/widget/index.html", shadowOf(widget).lastLoadedUrl)
        val limpet = shadowOf(widget).getJavascriptInterface("Limpet") as CrossWalkObject.JavaScriptInterface
        fun bridge(call: () -> Unit) {
            Thread(call).apply { start(); join() }
            shadowOf(Looper.getMainLooper()).idle()
        }

        bridge { limpet.playSound("../sounds/beep.wav") }
        val sound = field<MediaPlayer>(SoundManager.getInstance(), "mediaPlayer")!!
        assertTrue(sound.isPlaying)
        // The sound path is resolved against the widget's folder and kept as given, with its ../
        // part.
        assertEquals(File(folder, "assets/widget").path + "/../sounds/beep.wav", field<String>(shadowOf(sound).dataSource, "dataSource"))
        bridge { limpet.pauseSound() }
        // Pausing releases the sound player, leaving the field null.
        assertNull(field<MediaPlayer>(SoundManager.getInstance(), "mediaPlayer"))
        // 720 is the 360dp screen width at xhdpi, in pixels.
        assertEquals(720, limpet.deviceWidth)

        // The camera settings are taken from the widget's own script: the text after "var camera =
        // " up to the semicolon.
        bridge { limpet.openCamera(File("$folder/assets/widget/index.html").readText().substringAfter("var camera = ").substringBefore(";")) }
        val camera = Robolectric.buildActivity(CameraActivity::class.java, started()).setup().get()
        val overlay = camera.findViewById<ViewGroup>(R.id.cameraLayout)
        assertEquals(3, overlay.childCount) // the preview, the shutter and the switch
        // The preview surface is reported by hand so a camera is open before the switch is tapped.
        camera.surfaceCreated(camera.findViewById<android.view.SurfaceView>(R.id.camerapreview).holder)
        overlay.getChildAt(2).performClick()
        // Tapping the switch opens camera 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId())
        val photo = ByteArrayOutputStream() // what the device's camera hands back
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, photo)
        // Handing over the JPEG finishes the activity and leaves the encoded picture in
        // encodedBitmap.
        camera.myPictureCallback_JPG.onPictureTaken(photo.toByteArray(), null)
        assertTrue(camera.isFinishing)
        assertFalse(RendererActivity.encodedBitmap!!.contains("\n")) // it goes into a quoted script string
        RendererActivity.encodedBitmap = null

        bridge { limpet.alertWithMessage("Ready") }
        // alertWithMessage shows an alert dialog with the given text.
        assertEquals("Ready", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)

        bridge { limpet.parseUri("{\"page\":1}") }
        assertEquals(1, reader.viewPager.currentItem)
    }

    @Test
    fun showsTheCustomInterfaceOfThePageOnScreen() {
        open(2)
        val overlay = reader.findViewById<ViewGroup>(R.id.overlayView)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, (overlay.getChildAt(0) as ViewGroup).childCount) // not the neighbour's

        reader.goToPage(3)
        // Once page 3 is current, its custom interface adds view 501 to overlayView. Tapping that
        // view moves the pager to page 0.
        until("the custom interface") { overlay.findViewById<View>(501) != null }
        overlay.findViewById<View>(501).performClick()
        assertEquals(0, reader.viewPager.currentItem)
    }
}
