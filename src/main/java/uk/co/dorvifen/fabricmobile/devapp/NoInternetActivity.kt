package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import java.util.Timer
import java.util.TimerTask
import kotlin.system.exitProcess
import uk.co.dorvifen.fabricmobile.devapp.services.web.ConnectivityChecker

/**
 * Shown while offline. It checks connectivity every 5 seconds on a timer, and also when the retry
 * button is pressed.
 */
class NoInternetActivity : AppCompatActivity() {

    companion object {

        val TAG = "Fabric." + NoInternetActivity::class.java.simpleName

        const val RESULT_RECONNECTED = 1001
    }

    private val retryTimer = Timer()

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "Showing no internet activity...")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_no_internet)

        val retryButton = findViewById<Button>(R.id.btn_retry)
        // A manual retry does not reschedule, so pressing the button never adds a second timer
        // chain.
        retryButton.setOnClickListener { checkConnection(restartTimer = false) }

        startRetryTimer()
    }

    private fun checkConnection(restartTimer: Boolean) {
        Log.v(TAG, "Checking connection...")

        if (ConnectivityChecker.isConnected(applicationContext)) {
            Log.v(TAG, "- Yep")
            setResult(RESULT_RECONNECTED, Intent())

            finish()
        } else {
            Log.v(TAG, "- Nope.")
            // Only checks fired by the timer reschedule themselves, which keeps at most one
            // pending timed check, and none once the screen is gone.
            if (restartTimer && !isDestroyed)
                startRetryTimer()
        }
    }

    override fun onBackPressed() {
        // Back ends the whole process instead of returning to the previous screen.
        exitProcess(0)
    }

    private fun startRetryTimer() {
        Log.v(TAG, "Starting retry timer...")

        // Each schedule makes a single check after 5000 ms on the Timer's own background thread,
        // not the main thread.
        retryTimer.schedule(object : TimerTask() {
            override fun run() {
                checkConnection(restartTimer = true)
            }
        }, 5000)
    }
}
