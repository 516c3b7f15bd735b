/*
 * Lets the user sign in to or out of a DSB account and shows the screen state that matches.
 * onCreate builds the form through setupDsbButtons, which checks for stored credentials and
 * switches the fields and buttons between a sign-in form and a signed-in view; button clicks lead
 * to login, forgotPassword or showLogOutDialog. login validates the fields, then runs
 * DSBUtilities.login on a worker thread and posts enable or disable changes back through a view;
 * on status 200 it hands RESULT_LOGGEDIN back to the caller under EXTRA_DATA and finishes. logout
 * clears the credentials and redraws the form at once, while a worker thread marks issues not
 * owned, sends two local broadcasts and then shows a confirmation dialog.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.util.Log
import android.util.Patterns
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
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

class ManageAccountActivity : AppCompatActivity() {

    companion object {
        /**
         * The tag joins "Fabric." with the simple class name, giving
         * "Fabric.ManageAccountActivity".
         */
        val TAG = "Fabric." + ManageAccountActivity::class.java.simpleName

        /**
         * This is the value that login puts under EXTRA_DATA in the result intent after a
         * successful sign-in.
         */
        const val RESULT_LOGGEDIN = 1000
        const val RESULT_RESTORE_PURCHASES = 1001
        /**
         * This is the key the caller reads to get the result code from the intent passed to
         * setResult.
         */
        const val EXTRA_DATA = "extraData"
    }

    /**
     * The form state is set before the subtitle text; setupDsbButtons controls whether the
     * subtitle is shown, and the spanned text is set either way.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_account)

        // Update the DSB buttons
        setupDsbButtons()

        // Create the subtitle text with the app name in bold
        val paragraph1 = getString(R.string.manage_account_dsb_subtitle_1_text)
        val appName = getString(R.string.app_name)
        val paragraph2 = getString(R.string.manage_account_dsb_subtitle_2_text)
        val sb = SpannableStringBuilder(paragraph1 + " " + appName + " " + paragraph2)
        // The bold span starts one past paragraph1 to skip the joining space and ends with the
        // name. For example, with "Sign in to" (10), "Mag" (3) and "now", the bold range is
        // 11..14, which is "Mag".
        sb.setSpan(StyleSpan(Typeface.BOLD), paragraph1.length + 1, paragraph1.length + appName.length + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        // Set the subtitle text
        val tvSubtitle = findViewById<TextView>(R.id.tv_manage_account_subtitle)
        tvSubtitle.text = sb

        // Log screen view
        FabricEventLogger.getInstance(applicationContext).logScreenView("ManageAccount")
    }

    /**
     * The screen depends on getDsbCredentials: null gives an empty, editable form with the sign-in
     * and forgot-password buttons, and anything else shows the stored username and a placeholder
     * password read-only, with only the log-out button. Every lookup here uses ?. so a view
     * missing from the layout is skipped. This runs from onCreate and again at the end of logout.
     */
    private fun setupDsbButtons() {
        val dsbCredentials = DSBUtilities.getDsbCredentials()
        if (dsbCredentials == null) {
            findViewById<TextView>(R.id.tv_manage_account_title)?.text = getString(R.string.manage_account_dsb_title_text)
            findViewById<TextView>(R.id.tv_manage_account_subtitle)?.visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_manage_account_logout)?.visibility = View.GONE
            findViewById<EditText>(R.id.tv_manage_account_email_address)?.apply {
                isEnabled = true
                // Clearing the text matters when this runs after logout, because the fields still
                // hold the username and the placeholder from the signed-in state.
                setText("")
            }
            findViewById<EditText>(R.id.tv_manage_account_password)?.apply {
                isEnabled = true
                setText("")
            }
            findViewById<Button>(R.id.bt_manage_account_login)?.apply {
                visibility = View.VISIBLE
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        login()
                    }
                })
            }
            findViewById<Button>(R.id.bt_manage_account_forgot_password)?.apply {
                visibility = View.VISIBLE
                isEnabled = true
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        forgotPassword()
                    }
                })
            }
            findViewById<Button>(R.id.bt_manage_account_logout)?.apply {
                // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
                visibility = View.INVISIBLE
            }
        } else {
            findViewById<TextView>(R.id.tv_manage_account_title)?.text = getString(R.string.manage_account_dsb_title_logged_in_text)
            findViewById<TextView>(R.id.tv_manage_account_subtitle)?.visibility = View.GONE
            findViewById<TextView>(R.id.tv_manage_account_logout)?.visibility = View.VISIBLE
            findViewById<EditText>(R.id.tv_manage_account_email_address)?.apply {
                setText(dsbCredentials.username)
                isEnabled = false
            }
            findViewById<EditText>(R.id.tv_manage_account_password)?.apply {
                // Instead of any stored password, the field shows a fixed string resource so it
                // does not look empty while disabled.
                setText(getString(R.string.manage_account_dsb_fake_password))
                isEnabled = false
            }
            findViewById<Button>(R.id.bt_manage_account_login)?.apply {
                visibility = View.INVISIBLE
            }
            findViewById<Button>(R.id.bt_manage_account_forgot_password)?.apply {
                visibility = View.INVISIBLE
            }
            findViewById<Button>(R.id.bt_manage_account_logout)?.apply {
                visibility = View.VISIBLE
                // The button opens a confirmation dialog; the actual logout happens only from that
                // dialog's positive button.
                setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        showLogOutDialog()
                    }
                })
            }
        }
    }

    private fun login() {
        // Hide soft keyboard
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // The keyboard is hidden only when some view has focus, because that view supplies the
        // window token.
        if (imm.isActive() && currentFocus != null) {
            imm.hideSoftInputFromWindow(currentFocus?.windowToken, 0)
        }

        // Validate email address
        val etUsername = findViewById<EditText>(R.id.tv_manage_account_email_address)
        // Because of the null checks, a check is skipped when its field is missing from the
        // layout.
        if (etUsername != null && etUsername.text.isEmpty()) {
            etUsername.error = "Please enter an email address"
            return
        }
        if (etUsername != null && !Patterns.EMAIL_ADDRESS.matcher(etUsername.text.toString()).matches()) {
            etUsername.error = "Please enter a valid email address"
            return
        }

        // Validate password
        val etPassword = findViewById<EditText>(R.id.tv_manage_account_password)
        if (etPassword != null && etPassword.text.isEmpty()) {
            etPassword.error = "Please enter your password"
            return
        }

        // Perform login
        thread(start = true) {
            // Disable the UI
            disableUi()

            // Get the entered values
            val username = findViewById<EditText>(R.id.tv_manage_account_email_address).text.toString()
            val password = findViewById<EditText>(R.id.tv_manage_account_password).text.toString()

            // Login and get entitlements
            val statusCode = DSBUtilities.login(this@ManageAccountActivity, username, password)
            // Status 200 counts as success, and 990 gets the check-your-username-and-password
            // message. Any other code gets the entitlements message; both failure branches
            // re-enable the form so the user can retry.
            when (statusCode) {
                200 -> {
                    // Return the logged in result and close
                    val result = Intent()
                    result.putExtra(EXTRA_DATA, RESULT_LOGGEDIN)
                    // The caller gets RESULT_OK with EXTRA_DATA set to 1000.
                    setResult(Activity.RESULT_OK, result)
                    finish()
                }
                990 -> {
                    // Show login failed message
                    Snackbar.make(findViewById(android.R.id.content), "Login failed, please check your username and password and try again", Snackbar.LENGTH_LONG).show()
                    // Enable the UI
                    enableUi()
                }
                else -> {
                    Snackbar.make(findViewById(android.R.id.content), "Failed to get your entitlements, please try again later", Snackbar.LENGTH_LONG).show()
                    // Enable the UI
                    enableUi()
                }
            }
        }
    }

    /**
     * post queues the change on the login button's message queue, so it runs on the UI thread even
     * when called from the login worker thread. enableUi undoes it on the same three views.
     */
    private fun disableUi() {
        findViewById<Button>(R.id.bt_manage_account_login).post(object : Runnable {
            override fun run() {
                findViewById<Button>(R.id.bt_manage_account_login)?.isEnabled = false
                findViewById<EditText>(R.id.tv_manage_account_password)?.isEnabled = false
                findViewById<EditText>(R.id.tv_manage_account_email_address)?.isEnabled = false
            }
        })

    }

    private fun enableUi() {
        findViewById<Button>(R.id.bt_manage_account_login).post(object : Runnable {
            override fun run() {
                findViewById<Button>(R.id.bt_manage_account_login)?.isEnabled = true
                findViewById<EditText>(R.id.tv_manage_account_password)?.isEnabled = true
                findViewById<EditText>(R.id.tv_manage_account_email_address)?.isEnabled = true
            }
        })
    }

    /**
     * The forgot-password URL comes from string resources and opens in whatever app handles
     * ACTION_VIEW for it.
     */
    private fun forgotPassword() {
        val url = resources.getString(R.string.dsb_forgot_password_url)
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * The dialog is posted through the title view so it is built on the UI thread, since logout
     * calls this from its worker thread. The OK button has a null listener, so it only dismisses.
     */
    private fun showLoggedOut() {
        findViewById<TextView>(R.id.tv_manage_account_title).post(object : Runnable {
            override fun run() {
                // Build and show alertDialog
                val builder = MaterialAlertDialogBuilder(this@ManageAccountActivity)
                builder.setTitle(getString(R.string.manage_account_dsb_logged_out_title))
                builder.setMessage(getString(R.string.manage_account_dsb_logged_out_message))
                builder.setNegativeButton(android.R.string.ok, null).show()
            }
        })
    }

    /**
     * Logout dialog
     */
    private fun showLogOutDialog() {
        // Cancel also has a null listener and only dismisses, so logout runs only from the
        // positive button.
        val builder = MaterialAlertDialogBuilder(this)
        builder.setMessage(getString(R.string.manage_account_dsb_logout_title))
        builder.setPositiveButton(getString(R.string.manage_account_dsb_logout_button_positive), object : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                logout()
            }
        })
        builder.setNegativeButton(android.R.string.cancel, null).show()
    }

    /**
     * The credentials are cleared first and on the calling thread, so the setupDsbButtons call at
     * the end already finds none and shows the sign-in form while entitlement removal may still be
     * running.
     */
    internal fun logout() {
        Log.i(TAG, "Logging out and refreshing purchases")

        // Delete the DSB credentials
        DSBUtilities.clearDsbCredentials()

        // Remove any entitlements
        thread {
            // Once logged out we need to remove all entitlements
            Log.i(TAG, "Removing entitlements...")
            val dbController = DatabaseController(RealmDatabaseService())
            // Every issue returned by getIssues(true) is set to not owned and written back through
            // its own updateIssue call.
            val issues = dbController.getIssues(true)
            issues.forEach {
                it.owned = false
                dbController.updateIssue(it)
            }
            // Ask for the purchases to be refreshed
            var intent = Intent("broadcastRefreshPurchases")
            // Both broadcasts go out only after the loop, once every updateIssue call has
            // returned.
            LocalBroadcastManager.getInstance(this@ManageAccountActivity).sendBroadcast(intent)
            // Notify that the issues were modified
            intent = Intent("issueModified")
            LocalBroadcastManager.getInstance(this@ManageAccountActivity).sendBroadcast(intent)
            Log.i(TAG, "- Finished removing entitlements.")

            // Show alertDialog saying you have now been logged out
            showLoggedOut()
        }

        // Refresh the DSB Buttons
        setupDsbButtons()

    }

}
