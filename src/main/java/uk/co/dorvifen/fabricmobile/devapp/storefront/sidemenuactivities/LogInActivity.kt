/*
 * Lets a user sign in to the B2B service with a ten-character user ID or, when credentials are
 * already stored, shows that ID read-only with a logout option. setupDsbButtons switches the
 * layout between these two states based on DSBUtilities.getDsbCredentials(). It runs at creation
 * and again after logout. Login and logout do their network or database work on background threads
 * and reach the UI by posting to views. Logout clears credentials, marks the owned issues as not
 * owned, sends two local broadcasts, then shows a dialog.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import kotlin.concurrent.thread
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.services.analytics.FabricEventLogger
import uk.co.dorvifen.fabricmobile.devapp.services.billing.DSBUtilities
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseServiceInterface
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

class LogInActivity : AppCompatActivity() {

  companion object {
    val TAG = "Fabric." + LogInActivity::class.java.simpleName
    const val RESULT_LOGGEDIN: Int = 1000
    const val EXTRA_DATA = "extraData"
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_log_in)

    this.setupDsbButtons()
    FabricEventLogger.getInstance(this.applicationContext).logScreenView("LogIn")
  }

  /**
   * With no stored credentials, finishAffinity closes this activity and the ones below it in the
   * task, so leaving this screen exits the app; super.onBackPressed still runs afterwards.
   */
  override fun onBackPressed() {
    if (DSBUtilities.getDsbCredentials() == null) {
      Log.i(TAG, "No credentials, finishing app...")
      this.finishAffinity()
    }
    super.onBackPressed()
  }


  private fun setupDsbButtons() {
    val dsbCredentials = DSBUtilities.getDsbCredentials()

    // Logged-out layout: the ID field is cleared and editable, and login and create-account are
    // shown. The logout button is INVISIBLE, so it keeps its space, while the logout text is GONE.
    if (dsbCredentials == null) {
      findViewById<TextView>(R.id.tv_log_in_title)?.text = getString(R.string.manage_account_dsb_title_text)
      findViewById<TextView>(R.id.tv_log_in_subtitle)?.visibility = View.VISIBLE
      findViewById<TextView>(R.id.tv_log_in_logout)?.visibility = View.GONE

      findViewById<EditText>(R.id.et_log_in_business_partner_number)?.let {
        it.isEnabled = true
        it.setText("")
      }

      findViewById<Button>(R.id.bt_log_in_login)?.let {
        it.visibility = View.VISIBLE
        it.setOnClickListener { login() }
      }

      findViewById<Button>(R.id.bt_log_in_create_account)?.let {
        it.visibility = View.VISIBLE
        it.isEnabled = true
        it.setOnClickListener { createAccount() }
      }

      findViewById<Button>(R.id.bt_log_in_logout)?.visibility = View.INVISIBLE
    } else { // credentials exist
      findViewById<TextView>(R.id.tv_log_in_title)?.text = getString(R.string.manage_account_dsb_title_logged_in_text)
      findViewById<TextView>(R.id.tv_log_in_subtitle)?.visibility = View.GONE
      findViewById<TextView>(R.id.tv_log_in_logout)?.visibility = View.VISIBLE
      findViewById<Button>(R.id.bt_log_in_login)?.visibility = View.INVISIBLE
      findViewById<Button>(R.id.bt_log_in_create_account)?.visibility = View.INVISIBLE

      findViewById<EditText>(R.id.et_log_in_business_partner_number)?.let {
        it.setText(dsbCredentials.username)
        it.isEnabled = false
      }
      findViewById<Button>(R.id.bt_log_in_logout)?.let {
        it.visibility = View.VISIBLE
        it.setOnClickListener { showLogOutDialog() }
      }
    }
  }

  private fun login() {
    // Hides the soft keyboard only when an input method is active and some view holds focus.
    val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    when {
      imm.isActive && currentFocus != null -> imm.hideSoftInputFromWindow(currentFocus?.windowToken,0)
    }

    findViewById<EditText>(R.id.et_log_in_business_partner_number)?.let {
      // The return leaves login() entirely, because let is inline, so no thread starts on bad
      // input. For example, a 9- or 11-character ID is rejected and only exactly 10 characters
      // pass.
      when {
        it.text.isEmpty() -> {
          it.error = "Please enter your User ID"
          return
        }
        it.text.length != 10 -> {
          it.error = "Please enter a valid User ID"
          return
        }
      }


    }

    // loginToB2BService runs off the main thread and returns a status code; disableUi and enableUi
    // post their changes back to the UI thread.
    thread(start = true) {
      this.disableUi()

      // A result of 200 opens the storefront with NEW_TASK|CLEAR_TASK, which clears this screen
      // and the back stack. A 401 shows a snackbar that stays until dismissed, and 990 and any
      // other code show long snackbars. Every failure re-enables the input.
      when (DSBUtilities.loginToB2BService(this, findViewById<EditText>(R.id.et_log_in_business_partner_number).text.toString())) {
        200 -> {
          val i = Intent(this@LogInActivity, StorefrontActivity::class.java)
          i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
          startActivity(i)
        }
        401 -> {
          val snackbar = Snackbar.make(findViewById(android.R.id.content), this.getString(R.string.log_in_error_unauthorised), Snackbar.LENGTH_INDEFINITE)
          snackbar.show()
          this.enableUi()
        }
        990 -> {
          val snackbar = Snackbar.make(findViewById(android.R.id.content), this.getString(R.string.log_in_failure_generic_error), Snackbar.LENGTH_LONG)
          snackbar.show()
          this.enableUi()
        }
        else -> {
          val snackbar = Snackbar.make(findViewById(android.R.id.content), this.getString(R.string.log_in_error_misc_error), Snackbar.LENGTH_LONG)
          snackbar.show()
          this.enableUi()
        }
      }
    }
  }

  /**
   * Posting through the login button's handler lets this be called from the worker thread while
   * the view changes run on the UI thread.
   */
  private fun disableUi() {
    findViewById<Button>(R.id.bt_log_in_login).post {
      findViewById<Button>(R.id.bt_log_in_login)?.isEnabled = false
      findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = false
    }
  }

  private fun enableUi() {
    findViewById<Button>(R.id.bt_log_in_login).post {
      findViewById<Button>(R.id.bt_log_in_login)?.isEnabled = true
      findViewById<EditText>(R.id.et_log_in_business_partner_number)?.isEnabled = true
    }
  }

  private fun createAccount() {
    val address = getString(R.string.create_account_url)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(address))
    this.startActivity(intent)

  }

  /**
   * Posted to a view because logout calls this from its background thread, and dialogs must be
   * built on the UI thread.
   */
  private fun showLoggedOut() {
    findViewById<TextView>(R.id.tv_log_in_title).post {
      val builder = MaterialAlertDialogBuilder(this@LogInActivity)
      builder.setTitle(getString(R.string.manage_account_dsb_logged_out_title))
      builder.setMessage(getString(R.string.log_in_screen_logged_out_message))
      builder.setNegativeButton(android.R.string.ok, null)
          .show()
    }
  }

  private fun showLogOutDialog() {
    val builder = MaterialAlertDialogBuilder(this)
    builder.setMessage(getString(R.string.manage_account_dsb_logout_title))
    builder.setPositiveButton(getString(R.string.manage_account_dsb_logout_button_positive),
        { _, _ -> logout() })
    builder.setNegativeButton(android.R.string.cancel, null)
        .show()

  }

  internal fun logout() {
    Log.i(TAG, "Logging out and refreshing purchases")
    // Credentials are cleared before the thread starts, so setupDsbButtons at the end already sees
    // none and shows the logged-out layout while entitlements are still being removed.
    DSBUtilities.clearDsbCredentials()

    thread {
      Log.i(TAG, "Removing entitlements...")
      // remove entitlements by getting all owned issues and disabling them
      val database: DatabaseServiceInterface = RealmDatabaseService()
      // Each issue returned for owned = true is set to not owned and written back one by one. With
      // an empty list, nothing is updated, but both broadcasts are still sent.
      val issues =  DatabaseController(database).getIssues(owned = true)
      issues.forEach {

        it.owned = false
        DatabaseController(database).updateIssue(it)
      }

      // Both broadcasts go out only after every update, so any receiver for these actions reads
      // the new ownership state.
      val broadcastIntent = Intent("broadcastRefreshPurchases")
      LocalBroadcastManager.getInstance(this@LogInActivity).sendBroadcast(broadcastIntent)

      val issueModifiedIntent = Intent("issueModified")
      LocalBroadcastManager.getInstance(this@LogInActivity).sendBroadcast(issueModifiedIntent)
      Log.i(TAG, "- Finished removing entitlements.")
      showLoggedOut()
    }

    this.setupDsbButtons()
  }
}
