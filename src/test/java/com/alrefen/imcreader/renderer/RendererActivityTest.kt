/*
 * Robolectric tests that open the reader activity on sample issues copied from stubs/data/issues
 * into the download folder for issue 4242. They check page counts, portrait to landscape page
 * mapping, drawn colours, commands sent through URIHelper, the scrubber and action bar, paging
 * locks, inline audio, and how manifests and PDFs are found. A local broadcast receiver records
 * each page the reader reports as its historic page, so tests can assert the order of page
 * changes. The top-level until helper polls a condition while driving the main looper, and the
 * objects tests import it too. After each test, the activity is paused, stopped and destroyed.
 */
package com.alrefen.imcreader.renderer

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Looper
import android.os.Parcel
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.SeekBar
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.RuntimeEnvironment
import com.alrefen.imcreader.R
import com.alrefen.imcreader.data.Issue
import com.alrefen.imcreader.data.Section
import com.alrefen.imcreader.renderer.pageviews.CustomInterfaceView
import com.alrefen.imcreader.renderer.pageviews.ScrollPageView
import com.alrefen.imcreader.tasks.CreateManifestTask
import com.alrefen.imcreader.util.FileHelper
import com.alrefen.imcreader.util.URIHelper
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer

/** The reader opened straight on the sample issues in stubs/data/issues, as the app opens it. */
/** Runs the main looper, its clock moving on, until test() holds; fails after 30 s. */
internal fun until(what: String, test: () -> Boolean) {
    // The deadline is wall-clock time. A condition that never holds fails after 30 s, however far
    // the looper's clock has been moved.
    val end = System.currentTimeMillis() + 30000
    while (!test()) {
        assertTrue("timed out waiting for $what", System.currentTimeMillis() < end)
        // Each pass moves the paused main looper's clock on by 50 ms and runs what became due. It
        // then sleeps 20 ms so background threads can post their results.
        ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS)
        Thread.sleep(20)
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class RendererActivityTest {

    /**
     * Gives each test fresh folders for edited or padded copies of the samples, removed when the
     * test ends.
     */
    @get:Rule val temp = TemporaryFolder()

    /**
     * Null until open runs. A test that destroys the activity itself sets it back to null so close
     * does not destroy it again.
     */
    private var controller: ActivityController<RendererActivity>? = null
    /**
     * Filled by the receiver that open registers, in broadcast order. A broadcast without the page
     * extra would add -1.
     */
    private val pages = ArrayList<Int>()

    private val reader get() = controller!!.get()

    @After
    fun close() {
        // Skips teardown when no activity was built or a test already tore it down.
        controller?.pause()?.stop()?.destroy()
    }

    private fun open(folder: File, page: Int? = null) {
        val issue = Issue().apply {
            issueId = 4242L
            onSaleDate = 0L
            title = "Sample issue"
            // The reader's folder, where the issue's objects find their files.
            rootDirectory = FileHelper.getDownloadDirectory("4242", false)
        }
        // Overwrites any earlier copy, since every open of issue 4242 uses the same folder.
        folder.copyRecursively(File(issue.rootDirectory), overwrite = true)
        val intent = Intent(RuntimeEnvironment.getApplication(), RendererActivity::class.java)
            .putExtra(RendererActivity.INTENT_KEY_ORM_ISSUE, issue)
        if (page != null) intent.putExtra(RendererActivity.INTENT_KEY_PAGE, page)
        // Registered before the activity is built, because opening at a given page already sends a
        // broadcast. The landscape test records it as its first entry.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                pages.add(intent.getIntExtra(RendererActivity.INTENT_KEY_HISTORIC_PAGE, -1))
            }
        }, IntentFilter(RendererActivity.BROADCAST_HISTORIC_PAGE_MODIFIED))
        // setup runs create, start and resume. The issue itself loads asynchronously, hence the
        // wait that follows.
        controller = Robolectric.buildActivity(RendererActivity::class.java, intent).setup()
        // The pager counts as ready once it has an adapter and has been made visible.
        until("the issue to open") { reader.viewPager.adapter != null && reader.viewPager.visibility == View.VISIBLE }
    }

    private fun sample(name: String) = File("stubs/data/issues/$name")

    /** The page views of the current screen (one, or two for a spread). */
    private fun screen(): ViewGroup = reader.viewPager.findViewWithTag("page_" + reader.viewPager.currentItem)

    /** Waits for the high-quality image of a single page view and gives its colour near the top. */
    private fun hqColour(page: View): Int {
        val hq = page.findViewById<HQImageView>(R.id.hqView)
        until("the high-quality image") { hq.drawable != null }
        val bitmap: Bitmap = (hq.drawable as BitmapDrawable).bitmap
        // Once the high-quality image is in, the low-resolution pdfImage must be hidden. The
        // sample pixel is taken at half the width and a fifth of the height.
        assertEquals(View.INVISIBLE, page.findViewById<ImageView>(R.id.pdfImage).visibility)
        return bitmap.getPixel(bitmap.width / 2, bitmap.height / 5)
    }

    private fun assertColour(red: Int, green: Int, blue: Int, colour: Int) {
        val message = "colour #" + Integer.toHexString(colour)
        // Each channel may differ by at most 19, so an expected red of 51 accepts values from 32
        // to 70.
        assertTrue(message, Math.abs(Color.red(colour) - red) < 20 && Math.abs(Color.green(colour) - green) < 20 && Math.abs(Color.blue(colour) - blue) < 20)
    }

    @Test
    fun opensAPdfIssueAtTheLastPageReadAndDrawsItsPages() {
        open(sample("sample-pdf"), page = 1)

        // The PDF sample has four pages. Opened at page 1 in portrait, pager position 1 is
        // current.
        assertEquals(4, reader.viewPager.adapter!!.count)
        assertEquals(1, reader.viewPager.currentItem)
        val page = screen().getChildAt(0)
        assertNotNull((page.findViewById<ImageView>(R.id.pdfImage).drawable as BitmapDrawable).bitmap)
        assertColour(51, 166, 64, hqColour(page)) // page 2 is green
    }

    @Test
    fun opensAManifestIssueWithItsScrollingStack() {
        open(sample("sample-manifest"))

        // IssuePDF is a singleton holding the open issue, so the state read here is the reader's
        // own.
        val issuePDF = IssuePDF.getInstance()
        assertTrue(issuePDF.issue.isManifest)
        // Two sections, with four stacks and then one, give 4 + 1 = 5 portrait screens.
        assertEquals(listOf(4, 1), issuePDF.issue.sections.map { it.stacks.size })
        assertEquals(5, reader.viewPager.adapter!!.count)
        assertColour(217, 51, 51, hqColour(screen().getChildAt(0))) // the cover is red

        // Stack index 4 is the second section's only stack, shown as a scrolling view of two
        // pages. Only this move is broadcast, so pages ends up holding just 4.
        reader.goToPage(4)
        until("the scrolling stack") { reader.viewPager.findViewWithTag<View>("page_4") != null }
        val stack = screen().getChildAt(0)
        assertTrue(stack is com.alrefen.imcreader.objects.ObservableScroller)
        val hq = stack.findViewById<ViewGroup>(R.id.hqContainer)
        assertEquals(2, stack.findViewById<ViewGroup>(R.id.lowResContainer).childCount)
        until("both pages of the stack") { hq.childCount == 2 && (0..1).all { (hq.getChildAt(it) as ImageView).drawable != null } }
        assertEquals(listOf(4), pages)

        // The stack's images taken off and its layer shown again: one image a page, drawn again.
        val fragment = reader.supportFragmentManager.fragments.first { it.view === screen() }
        // pageViews is private in PDFFragment, so it is read by reflection. Its first entry is the
        // stack's page view.
        val stackView = (PDFFragment::class.java.getDeclaredField("pageViews").apply { isAccessible = true }.get(fragment) as List<*>)[0] as ScrollPageView
        stackView.removeHQImage()
        stackView.showInteractiveLayer()
        // Showing the layer again still leaves two children in the container, and they are
        // refilled with images asynchronously.
        assertEquals(2, hq.childCount)
        until("both pages again") { (0..1).all { (hq.getChildAt(it) as ImageView).drawable != null } }

        // An overlay set up twice shows its one object once.
        val overlay = CustomInterfaceView(reader)
        overlay.setupViewWithId("ci1")
        until("the overlay") { overlay.childCount == 1 }
        overlay.setupViewWithId("ci1")
        assertEquals(0, overlay.childCount) // the first load's object goes before the second load
        until("the overlay again") { overlay.childCount > 0 }
        assertEquals(1, overlay.childCount)
    }

    @Test
    @Config(qualifiers = "+land")
    fun showsSpreadsInLandscapeAndMapsPagesBothWays() {
        // In landscape the five portrait pages map to four screens through the mapping 0, 1, 1, 2,
        // 3. Portrait pages 1 and 2 share spread 1.
        open(sample("sample-manifest"), page = 2)

        assertEquals(4, reader.viewPager.adapter!!.count)
        assertEquals(1, reader.viewPager.currentItem) // portrait page 2 is the right side of spread 1
        assertEquals(2, screen().childCount)
        assertColour(51, 89, 217, hqColour(screen().getChildAt(1))) // page 3, a PNG background, is blue

        // A percent-encoded command stream. Once the looper runs, it moves the pager from spread 1
        // to spread 2.
        URIHelper.getInstance().processURIStream("%7B%22direction%22%3A%22right%22%7D", reader)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, reader.viewPager.currentItem)
        assertEquals(listOf(1, 3), pages) // the broadcasts name the left-hand portrait page
    }

    @Test
    fun keepsThePageOfASpreadWhenTurnedToLandscape() {
        open(sample("sample-manifest"), page = 2)

        // The reader is asked to remap for the new orientation through scrubberSetOrientation. It
        // must keep portrait page 2 on landscape screen 1.
        RuntimeEnvironment.setQualifiers("+land")
        reader.scrubberSetOrientation()
        assertEquals(1, reader.viewPager.currentItem) // portrait page 2 is the right side of spread 1
    }

    @Test
    fun movesWithCommandsTheScrubberAndTheActionBar() {
        open(sample("sample-pdf"))
        val uri = URIHelper.getInstance()

        // Page and direction commands move the pager at once, without idling the looper.
        // toggleScrubber needs the looper to run before the scrubber fragment is shown.
        uri.processURIStream("{\"page\":3}", reader)
        assertEquals(3, reader.viewPager.currentItem)
        uri.processURIStream("{\"direction\":\"left\"}", reader)
        assertEquals(2, reader.viewPager.currentItem)
        uri.processURIStream("{\"toggleScrubber\":1}", reader)
        shadowOf(Looper.getMainLooper()).idle()
        val scrubber = reader.fragmentManager.findFragmentByTag("scrub") as RendererScrubber
        assertTrue(scrubber.isVisible)
        val seekBar = (scrubber.view as ViewGroup).getChildAt(1) as SeekBar
        // The seek bar's progress follows the current page, 2.
        assertEquals(2, seekBar.progress)

        // Setting the progress alone does not turn the page. The reader acts on
        // onStopTrackingTouch, which the test calls itself as the end of a drag would.
        seekBar.progress = 0
        scrubber.onStopTrackingTouch(seekBar)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, reader.viewPager.currentItem)
        assertFalse(scrubber.isVisible) // a new page hides the bars
        // Each of the three moves is broadcast once, in the order they happened.
        assertEquals(listOf(3, 2, 0), pages)

        // The action bar is the second child of rendererContainer. Its first child is the back
        // button, which finishes the reader, and its second is the title.
        val bar = reader.findViewById<ViewGroup>(R.id.rendererContainer).getChildAt(1) as ViewGroup
        assertEquals("Sample issue", (bar.getChildAt(1) as android.widget.TextView).text.toString())
        (bar.getChildAt(0) as Button).performClick()
        assertTrue(reader.isFinishing)
    }

    /** Screens of the sample manifest: a spread section of 4 one-page stacks, then one 2-page stack. */
    @Test
    fun mapsPortraitPagesToLandscapeScreensThroughSpreadsAndScrollStacks() {
        for (folder in listOf("sample-manifest", "sample-pdf")) {
            // CreateManifestTask reads the sample in place, with no reader activity. Its callback
            // gives the portrait screen count, so -1 means it has not finished yet.
            val issue = Issue().apply { issueId = 4243L; onSaleDate = 0L; rootDirectory = sample(folder).path }
            var screens = -1
            val context = RuntimeEnvironment.getApplication()
            CreateManifestTask(context) { screens = it }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue)
            until("the manifest") { screens >= 0 }
            val pdf = IssuePDF.getInstance()
            if (folder == "sample-pdf") {
                // The PDF sample has no spreads, so both counts are 4 and positions map to
                // themselves.
                assertEquals(listOf(4, 4), listOf(pdf.countPages(false), pdf.countPages(true)))
                assertEquals(3, pdf.getLandscapePositionFromPortraitPosition(3))
                assertEquals(3, pdf.getPortraitPositionFromLandscapePosition(3, true))
            } else {
                assertEquals(listOf(5, 4), listOf(pdf.countPages(false), pdf.countPages(true)))
                // Landscape screen 1 maps back to its left-hand portrait page, 1. Screen 3 maps
                // back to portrait 4, the two-page stack.
                assertEquals(listOf(0, 1, 1, 2, 3), (0..4).map { pdf.getLandscapePositionFromPortraitPosition(it) })
                assertEquals(listOf(0, 1, 3, 4), (0..3).map { pdf.getPortraitPositionFromLandscapePosition(it, true) })
                assertEquals(listOf(Section.ORIENTATION_SPREAD, Section.ORIENTATION_SINGLE), listOf(1, 3).map { pdf.getPageOrientationForSection(it, true) })
                // Each first-section stack holds one page and stack 4 holds two. The high-res path
                // of the stack's second page is its page5b file.
                assertEquals(listOf(1, 1, 1, 1, 2), (0..4).map { pdf.pageCountForStack(it) })
                assertTrue(pdf.getHighResPathForPage(4, 1).endsWith("section2/page5b.pdf"))
            }
            // Clears the singleton before the next folder is read.
            pdf.cleanIssuePDF()
        }
    }

    /** Opens a copy of the manifest sample whose issue_manifest.json text edit() has changed. */
    private fun openEdited(name: String, edit: (String) -> String) {
        // The edit is a plain text replace, so the searched snippet must match the sample's
        // spacing exactly or nothing changes.
        val folder = temp.newFolder(name)
        sample("sample-manifest").copyRecursively(folder)
        val manifest = File(folder, "issue_manifest.json")
        manifest.writeText(edit(manifest.readText()))
        open(folder)
    }

    @Test
    fun locksPagingWhereTheManifestSaysAndExitsOnCommand() {
        openEdited("locked") { it.replace("\"scrollingEnabled\": true", "\"scrollingEnabled\": false") }

        val now = SystemClock.uptimeMillis()
        // With scrolling disabled, the pager does not take the touch and returns false.
        assertFalse(reader.viewPager.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100f, 100f, 0)))
        URIHelper.getInstance().processURIStream("{\"exitIssue\":1}", reader)
        assertTrue(reader.isFinishing)
    }

    @Test
    fun showsTheTurnHintOnARotatePage() {
        // Only the first pdf background in the manifest becomes rotate. The opening screen then
        // shows the turn hint image instead of the cover.
        openEdited("rotate") { it.replaceFirst("\"backgroundType\": \"pdf\"", "\"backgroundType\": \"rotate\"") }

        val hint = (screen().getChildAt(0).findViewById<ImageView>(R.id.pdfImage).drawable as BitmapDrawable).bitmap
        assertEquals(listOf(48, 72), listOf(hint.width, hint.height)) // rotate_portrait, not the cover
    }

    @Test
    fun takesAReturnedPictureAndReleasesInlineAudioAtDestroy() {
        // Gives every media source a length of 3000 ms and no preparation delay, so the shadow
        // player can play.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        open(sample("sample-manifest"))

        // Delivers request code 1 with the encoded picture as the BITMAP extra. The reader keeps
        // it in the static encodedBitmap, which is cleared again so later tests start without it.
        shadowOf(reader).callOnActivityResult(1, Activity.RESULT_OK, Intent().putExtra("BITMAP", "cGljdHVyZQ=="))
        assertEquals("cGljdHVyZQ==", RendererActivity.encodedBitmap)
        RendererActivity.encodedBitmap = null

        reader.playInlineAudio(File(FileHelper.getDownloadDirectory("4242", false), "assets/sounds/beep.wav").path, false)
        val player = RendererActivity::class.java.getDeclaredField("audioPlayer").apply { isAccessible = true }.get(reader) as MediaPlayer
        assertTrue(player.isPlaying)
        // Tears down here and clears controller so close does not repeat it. The inline player
        // must then be in END, the state Robolectric gives a released player.
        controller!!.pause().stop().destroy()
        controller = null
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun drawsAPatchOfAPdfPageFromItsScaledPlace() {
        val context = RuntimeEnvironment.getApplication()
        // PDFBox's resources must be loaded before a page is drawn with no reader around.
        PDFBoxResourceLoader.init(context)
        val pdf = IssuePDF.getInstance(context, Issue().apply { issueId = 4244L; onSaleDate = 0L; rootDirectory = sample("sample-pdf").path })
        // At 300, 250 pt the patch lies in the page's white box (40 to 380 across, 235 to 355 down).
        val patch = pdf.drawPage(PDFPatch().apply { pdfWidth = 420; pdfHeight = 595; left = 300; top = 250; patchWidth = 20; patchHeight = 10 })
        // Cleared before the assert, so a wrong colour does not leave the singleton holding this
        // issue.
        pdf.cleanIssuePDF()
        assertColour(255, 255, 255, patch.getPixel(patch.width / 2, patch.height / 2))
    }

    @Test
    fun keepsNoDownloadIdThroughAParcel() {
        val parcel = Parcel.obtain()
        // An issue written with no download id must read back with null rather than some default
        // number.
        Issue().apply { issueId = 1L; onSaleDate = 0L }.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        assertNull(Issue.CREATOR.createFromParcel(parcel).downloadId)
    }

    /** Folders that hold neither a manifest nor a PDF, made before and after the issue's files. */
    @Test
    fun findsTheManifestAndThePdfPastFoldersWithoutThem() {
        // Ten empty folders are made before the copy and ten after it. The screen counts must
        // still come out as 5 for the manifest and 4 for the PDF.
        for ((name, portraitScreens) in listOf("sample-manifest" to 5, "sample-pdf" to 4)) {
            val folder = temp.newFolder(name)
            (1..10).forEach { File(folder, "extra$it").mkdir() }
            sample(name).copyRecursively(folder)
            (11..20).forEach { File(folder, "extra$it").mkdir() }
            val issue = Issue().apply { issueId = 4244L; onSaleDate = 0L; rootDirectory = folder.path }
            var screens = -1
            CreateManifestTask(RuntimeEnvironment.getApplication()) { screens = it }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, issue)
            until("the manifest") { screens >= 0 }
            assertEquals(portraitScreens, screens)
            IssuePDF.getInstance().cleanIssuePDF()
        }
    }

    @Test
    fun followsAPageLinkThatHoldsOtherNumbers() {
        open(sample("sample-pdf"))
        // The command carries a transitionDuration as well as the page, and the page must still be
        // read as 2.
        URIHelper.getInstance().processURIStream("%7B%22page%22%3A2%2C%22transitionDuration%22%3A300%7D", reader)
        assertEquals(2, reader.viewPager.currentItem)
    }
}
