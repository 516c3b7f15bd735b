package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Intent
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

/**
 * The host's part under Robolectric: runs the main looper while the app's background threads
 * (network, feed parsing) post to it, and hands on the activities that the app starts.
 */
object AppHost {

    /** Runs the main looper until done() holds or timeoutMs passes; returns done(). */
    fun runUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper so far.
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            // Lets background threads post more work.
            Thread.sleep(20)
        }
        // One last check once the time is up.
        return done()
    }

    /**
     * Runs the main looper until the app starts an activity (returned, and taken from the queue)
     * or nothing has been posted for quietMs (null).
     */
    fun nextStartedActivity(quietMs: Long = 3_000, timeoutMs: Long = 60_000): Intent? {
        val instrumentation = shadowOf(RuntimeEnvironment.getApplication())
        var lastWork = System.currentTimeMillis()
        runUntil(timeoutMs) {
            val looper = shadowOf(Looper.getMainLooper())
            // Pending work resets the quiet clock.
            if (!looper.isIdle) lastWork = System.currentTimeMillis()
            instrumentation.peekNextStartedActivity() != null || System.currentTimeMillis() - lastWork > quietMs
        }
        // Takes the intent off the queue; null if the app went quiet first.
        return instrumentation.nextStartedActivity
    }

    /** Runs the app from its splash (the stand-in server started) on to the storefront that it starts. */
    fun startStorefront(): StorefrontActivity {
        Robolectric.buildActivity(SplashActivity::class.java).setup()
        // Fails here if the splash starts nothing before going quiet.
        return launch(nextStartedActivity()!!) as StorefrontActivity
    }

    /** Creates, starts and resumes the activity that the intent names. */
    @Suppress("UNCHECKED_CAST")
    fun launch(intent: Intent): Activity {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /**
     * Drops the LocalBroadcastManager that earlier tests used (a static singleton that outlives
     * Robolectric's per-test application), with the receivers that their activities left behind.
     */
    fun resetLocalBroadcasts() {
        // Clearing the static field makes the next getInstance build a fresh manager.
        LocalBroadcastManager::class.java.getDeclaredField("mInstance").apply { isAccessible = true }.set(null, null)
    }
}
