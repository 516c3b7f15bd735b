/*
 * Tests FileHelper's issue download folders and TimerHelper's countdown without any screen, under
 * Robolectric. The folder test keeps proof and regular issues apart, deletes one issue and then
 * every proof issue, and checks that the regular root keeps its own issue. The timer test drives
 * the countdown by advancing the main looper's clock, so its ticks run without real waiting.
 */
package com.alrefen.imcreader.util

import android.os.Environment
import android.os.Looper
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The reader's helpers that no screen reaches: issue folders and their deletion, the countdown. */
@RunWith(RobolectricTestRunner::class)
class ReaderHelpersTest {

    @Test
    fun proofAndRegularIssuesKeepTheirOwnFoldersAndDeletingAnIssueRemovesItsContent() {
        // Builds the issue's folder from the path FileHelper gives for the id and kind, with a
        // nested file, so each deletion below meets a non-empty folder.
        fun issue(id: String, proof: Boolean) = File(FileHelper.getDownloadDirectory(id, proof)).also {
            File(it, "assets").mkdirs()
            File(it, "assets/page1.json").writeText("{}")
        }
        // Sorted, so the assertions do not depend on the order the file system lists entries in.
        fun left(proof: Boolean) = File(Environment.getExternalStorageDirectory(), FileHelper.getStorageLocationFromDatabase(proof)).list()!!.sorted()
        FileHelper.createDownloadDirectory(false)
        FileHelper.createDownloadDirectory(true)
        val regular = issue("7001", false)
        issue("7002", true)
        issue("7003", true)

        assertTrue(FileHelper.fileDelete("7002", true))
        // Removes the remaining proof issue 7003, which leaves the proof root empty while the
        // regular root still holds .nomedia and 7001.
        FileHelper.deleteAllFiles(true)
        assertEquals(listOf<String>(), left(true))
        assertEquals(listOf(".nomedia", "7001"), left(false))
        // Clears only the folder's content: the folder itself survives, so list() below returns an
        // empty array, not null.
        FileHelper.deleteAllFilesInDirectory(regular.path)
        assertEquals(listOf<String>(), regular.list()!!.toList())
    }

    @Test
    fun aPausedCountdownCountsAgainWhenStarted() {
        val timer = TimerHelper.getInstance()
        timer.startTimer()
        // idleFor advances Robolectric's clock by five seconds and runs the callbacks that fall
        // due, so the countdown ticks as if that time had passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        timer.pauseTimer()

        // The reading is taken a second after the restart and compared with one a second later, so
        // only a running countdown can make it smaller.
        timer.startTimer()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val left = timer.totalTime
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(timer.totalTime < left)
        timer.pauseTimer()
    }
}
