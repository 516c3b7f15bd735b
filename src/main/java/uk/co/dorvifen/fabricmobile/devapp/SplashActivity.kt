/*
 * Shows a splash screen while the database is initialised and feeds are read, then sends the user
 * onward. Feed reading reports back through local broadcasts. A "FinishedReadingFeed" broadcast
 * shows any error, runs a one-off legacy migration and exits the splash. A "NoConnection"
 * broadcast exits if a stored interface feed exists; otherwise it opens NoInternetActivity for a
 * result, and a reconnect result starts reading feeds again. The exit goes to login, a deep-link
 * target or the storefront, each clearing the task.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.IntentHelper
import uk.co.dorvifen.fabricmobile.devapp.deeplinking.UriIntentMapper
import uk.co.dorvifen.fabricmobile.devapp.managers.FeedManager
import uk.co.dorvifen.fabricmobile.devapp.services.LegacyIssueMigrationHelper
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.services.web.FabricMobileBackend
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity

class SplashActivity : AppCompatActivity() {

    companion object {

        val TAG = "Fabric." + SplashActivity::class.java.simpleName

        /**
         * Matched in onActivityResult together with NoInternetActivity.RESULT_RECONNECTED.
         */
        const val REQUEST_NO_INTERNET = 1
    }

    /**
     * One service instance is shared by every DatabaseController built in this class.
     */
    private val databaseService: DatabaseServiceInterface = RealmDatabaseService()
    private lateinit var broadcastReceiver: BroadcastReceiver
    /**
     * Kept as a field so the retry after reconnecting uses the same manager.
     */
    private val feedManager = FeedManager()

    override fun onDestroy() {
        super.onDestroy()

        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FabricMobileBackend.instance?.setUserNotificationsEnabled(false)

        setContentView(R.layout.activity_splash)
        // Keeps the device awake while a possibly long feed read runs.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Set up result receiver
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    Log.e(TAG, "No intent given to onReceive")
                    return
                }

                val errorString = intent.getStringExtra("errorString")
                // Actions other than the two registered ones are ignored. errorString is null when
                // the extra is absent, which onFinishReadingFeed treats as no error.
                when (intent.action) {
                    "FinishedReadingFeed" -> onFinishReadingFeed(errorString)
                    "NoConnection" -> handleNoConnection()
                }
            }
        }

        // Both filters feed the same receiver. Registering before readFeeds runs means broadcasts
        // sent during the read find the receiver in place.
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("FinishedReadingFeed"))
        LocalBroadcastManager.getInstance(this).registerReceiver(broadcastReceiver, IntentFilter("NoConnection"))

        // Initialise controller
        val controller = DatabaseController(databaseService)

        // The first read gets the initialise result, while the retry in onActivityResult calls
        // readFeeds without it.
        val initialised = controller.initialise(applicationContext)
        feedManager.readFeeds(applicationContext, initialised)
    }

    fun onFinishReadingFeed(errorString: String? = null) {

        // Show error message
        if (errorString != null) {
            Log.e(TAG, "Error on parsing feeds: " + errorString)
            Toast.makeText(applicationContext, "An error occurred: " + errorString, Toast.LENGTH_SHORT).show()
        }

        // Migrate legacy issues unless already checked
        if (DatabaseController(databaseService).getBooleanPreference("checkedForLegacyIssues") != true) {
            LegacyIssueMigrationHelper().migrateLegacyIssues()
        }

        exitSplashScreen()
    }

    private fun exitSplashScreen() {
        // Unregistering first stops a later broadcast from routing the user a second time.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver)

        // Login?
        if (getString(R.string.show_content_without_login) == "disabled" && DatabaseController(databaseService).getDsbCredentials() == null) {
            val intent = Intent(this, LogInActivity::class.java)
            // CLEAR_TASK with NEW_TASK removes the splash from the back stack, so Back from the
            // next screen does not return here.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            this@SplashActivity.startActivity(intent)
            return
        } else {
          // Open links in content
          if (intent.data != null) {
            // Used only when the mapper returns an intent; a null result falls through to the
            // storefront.
            val deepLinkIntent = UriIntentMapper(applicationContext, IntentHelper()).createIntentFromIntent(intent)
            if (deepLinkIntent != null) {
              deepLinkIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
              this@SplashActivity.startActivity(deepLinkIntent)
              return
            }
          }

          // Exit out of splash screen
          val intent = Intent(this, StorefrontActivity::class.java)
          intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
          this@SplashActivity.startActivity(intent)
        }
    }

    fun handleNoConnection() {
        // A feed stored by an earlier run lets the app continue offline.
        if (hasPreviousInterfaceFeed()) {
            // Continue
            exitSplashScreen()
        } else {
            showNoConnectionScreen()
        }
    }

    private fun hasPreviousInterfaceFeed(): Boolean = DatabaseController(databaseService).getInterfaceFeedDetails() != null

    private fun showNoConnectionScreen() {
        val intent = Intent(applicationContext, NoInternetActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        // NoInternetActivity finishes with RESULT_RECONNECTED only once connected, and its Back
        // button ends the process.
        startActivityForResult(intent, REQUEST_NO_INTERNET)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.v(TAG, "OnActivityResult... " + requestCode + " " + resultCode)

        // Any other result leaves the splash showing, with no further feed read.
        if (requestCode == REQUEST_NO_INTERNET && resultCode == NoInternetActivity.RESULT_RECONNECTED) {
            // exitSplashScreen has not run on this path, so the receiver is still registered for
            // broadcasts from this read.
            feedManager.readFeeds(applicationContext)
        }

        super.onActivityResult(requestCode, resultCode, data)
    }
}
