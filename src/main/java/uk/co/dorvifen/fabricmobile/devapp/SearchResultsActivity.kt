package uk.co.dorvifen.fabricmobile.devapp

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Receives search intents from the device; the search action is not handled yet.
 */
class SearchResultsActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Get the intent and verify the action
        // The first launch and every later intent pass through the same action check.
        handleIntent(intent)

        super.onCreate(savedInstanceState)
    }

    override fun onNewIntent(intent: Intent) {
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent) {
        // Only ACTION_SEARCH intents match; any other action is ignored.
        if (Intent.ACTION_SEARCH == intent.action) {
        }
    }
}
