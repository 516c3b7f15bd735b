/*
 * Covers four areas against StubServer: business-partner log-in in LogInActivity, e-mail log-in in
 * ManageAccountActivity, entitlement claims made by the storefront, and the Flex id request. Setup
 * starts the server, resets local broadcasts, initialises the database and adds three issues with
 * SKUs, so ownership can be checked by issue id. Results arrive from other threads, so tests wait
 * with AppHost.runUntil on a condition instead of asserting at once. The condition may be an
 * activity finishing, a snackbar showing or a set of owned ids. Credentials and ownership are read
 * straight from the DatabaseController.
 */
package uk.co.dorvifen.fabricmobile.devapp.services.billing

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import stubs.billing.StoreBilling
import stubs.server.StubServer
import uk.co.dorvifen.fabricmobile.devapp.AppHost
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.DSBCredential
import uk.co.dorvifen.fabricmobile.devapp.data.models.Issue
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.LogInActivity
import uk.co.dorvifen.fabricmobile.devapp.storefront.sidemenuactivities.ManageAccountActivity
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/** Business-partner and account log-ins, entitlements and the Flex id, with the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class AccountsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val db = DatabaseController(RealmDatabaseService())

    @Before
    fun startServer() {
        StubServer.start()
        AppHost.resetLocalBroadcasts()
        db.initialise(app)
        // The ids jun, may and special are what owned() reports. Their SKUs tie them to
        // entitlements and store purchases in the tests below.
        listOf("jun" to "com.im.220triathlon.issue.2024_06", "may" to "com.im.220triathlon.issue.2024_05",
            "special" to "com.im.220triathlon.special.ironman2024").forEach { (id, sku) ->
            db.addIssue(Issue(id, 1L).also { it.productSku = sku })
        }
    }

    @After
    fun stopServer() = StubServer.stop()

    /** Runs a blocking call off the main thread while the main looper delivers its responses. */
    private fun <T> inBackground(block: () -> T): T? {
        var result: T? = null
        // The worker thread writes the result, and it is read only after the thread has ended.
        // That is why runUntil waits on the thread rather than on anything else.
        val worker = thread { result = block() }
        AppHost.runUntil { !worker.isAlive }
        return result
    }

    /**
     * Sorted, so comparisons with expected lists do not depend on database order.
     */
    private fun owned() = db.getIssues(owned = true).map { it.id }.sorted()

    /**
     * Fills each EditText by id, then clicks the button. The button is found as a TextView, so any
     * TextView-based button works.
     */
    private fun submit(activity: Activity, button: Int, vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> activity.findViewById<EditText>(id).setText(text) }
        activity.findViewById<TextView>(button).performClick()
    }

    private fun snackbar(activity: Activity): String? {
        // Waits, with 10_000 as runUntil's limit, for the snackbar that follows a server answer.
        // Returns null if the snackbar never shows.
        AppHost.runUntil(10_000) { activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text) != null }
        return activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()
    }

    private fun confirmDialog() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Idling runs the work posted by the positive button's click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun businessPartnerWithAccessLogsInAndGoesToTheStorefront() {
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        // A ten-digit number passes the format check. The server grants this one, and it is stored
        // as a credential with the token yes.
        submit(login, R.id.bt_log_in_login, R.id.et_log_in_business_partner_number to "4000123456")

        assertEquals(StorefrontActivity::class.java.name, AppHost.nextStartedActivity()!!.component!!.className)
        assertEquals(DSBCredential("4000123456", "yes"), db.getDsbCredentials())
    }

    @Test
    fun businessPartnerRefusedOrMalformedIsNotLoggedIn() {
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        // Eight digits fail the field check before any request, so the error is set on the field.
        submit(login, R.id.bt_log_in_login, R.id.et_log_in_business_partner_number to "40001234")
        assertEquals("Please enter a valid User ID", login.findViewById<EditText>(R.id.et_log_in_business_partner_number).error)

        // This number is well-formed but refused by the server. Only the snackbar shows, and
        // nothing is stored or started.
        submit(login, R.id.bt_log_in_login, R.id.et_log_in_business_partner_number to "4000999999")
        assertEquals(login.getString(R.string.log_in_error_unauthorised), snackbar(login))
        assertNull(db.getDsbCredentials())
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun businessPartnerLogOutClearsTheCredentialAndUnownsEveryIssue() {
        db.setDsbCredentials(DSBCredential("4000123456", "yes"))
        db.updateIssue(db.getIssue("jun")!!.also { it.owned = true })
        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        // While a credential is stored, the number field stays disabled until log-out.
        assertFalse(login.findViewById<EditText>(R.id.et_log_in_business_partner_number).isEnabled)

        login.findViewById<TextView>(R.id.bt_log_in_logout).performClick()
        confirmDialog()

        assertNull(db.getDsbCredentials())
        // Ownership is cleared in the background and a dialog then shows, so both are awaited in
        // one condition.
        assertTrue(AppHost.runUntil { owned().isEmpty() && ShadowDialog.getLatestDialog()?.isShowing == true })
        assertTrue(login.findViewById<EditText>(R.id.et_log_in_business_partner_number).isEnabled)
    }

    @Test
    fun accountLogInStoresTheTokenAndReturnsLoggedIn() {
        val controller = Robolectric.buildActivity(ManageAccountActivity::class.java).setup()
        val account = controller.get()
        submit(account, R.id.bt_manage_account_login, R.id.tv_manage_account_email_address to "reader@example.com",
            R.id.tv_manage_account_password to "swim-bike-run")

        // The activity finishes itself once the server accepts. It returns RESULT_OK with
        // RESULT_LOGGEDIN in EXTRA_DATA for its caller.
        assertTrue(AppHost.runUntil { account.isFinishing })
        assertEquals(Activity.RESULT_OK, shadowOf(account).resultCode)
        assertEquals(ManageAccountActivity.RESULT_LOGGEDIN, shadowOf(account).resultIntent.getIntExtra(ManageAccountActivity.EXTRA_DATA, 0))
        assertEquals("reader@example.com", db.getDsbCredentials()!!.username)
    }

    @Test
    fun accountLogInWithAWrongPasswordOrUnknownUserIsRefused() {
        // Two refusals: a known user with a wrong password, and an unknown user with a valid
        // password. Both must get the same message and leave no credential.
        for ((email, password) in listOf("reader@example.com" to "wrong", "nobody@example.com" to "swim-bike-run")) {
            val account = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
            submit(account, R.id.bt_manage_account_login, R.id.tv_manage_account_email_address to email,
                R.id.tv_manage_account_password to password)

            assertEquals("Login failed, please check your username and password and try again", snackbar(account))
            assertFalse(account.isFinishing)
            assertNull(db.getDsbCredentials())
        }
    }

    @Test
    fun forgotPasswordAndCreateAccountOpenTheirPages() {
        val account = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
        account.findViewById<TextView>(R.id.bt_manage_account_forgot_password).performClick()
        // Forgot password opens the URL held in a string resource.
        assertEquals(account.getString(R.string.dsb_forgot_password_url), shadowOf(app).nextStartedActivity.dataString)

        val login = Robolectric.buildActivity(LogInActivity::class.java).setup().get()
        login.findViewById<TextView>(R.id.bt_log_in_create_account).performClick()
        val page = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(login.getString(R.string.create_account_url), page.dataString)
    }

    @Test
    fun accountLogOutUnownsIssuesAndLogInFromTheStorefrontClaimsEntitlements() {
        // The token is a user id and the current time. Compare the u1002.0 token that the
        // storefront renews in a later test.
        db.setDsbCredentials(DSBCredential("reader@example.com", "u1001.${System.currentTimeMillis()}"))
        db.updateIssue(db.getIssue("may")!!.also { it.owned = true })
        val account = Robolectric.buildActivity(ManageAccountActivity::class.java).setup().get()
        account.findViewById<TextView>(R.id.bt_manage_account_logout).performClick()
        confirmDialog()
        assertNull(db.getDsbCredentials())
        assertTrue(AppHost.runUntil { owned().isEmpty() })

        val storefront = Robolectric.buildActivity(StorefrontActivity::class.java).setup().get()
        // subsLogin makes the storefront start ManageAccountActivity for a result. The test
        // performs the log-in itself and then returns RESULT_LOGGEDIN as that screen would.
        storefront.onAction(Intent("subsLogin"))
        val request = shadowOf(storefront).nextStartedActivityForResult
        assertEquals(ManageAccountActivity::class.java.name, request.intent.component!!.className)
        // DSBUtilities.login blocks, so it runs on a worker thread while the main looper delivers
        // responses.
        assertEquals(DSBUtilities.DSB_OK, inBackground { DSBUtilities.login(app, "reader@example.com", "swim-bike-run") })
        shadowOf(storefront).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra(ManageAccountActivity.EXTRA_DATA, ManageAccountActivity.RESULT_LOGGEDIN))

        // After the log-in result, the storefront claims this user's entitlements: jun and
        // special, but not may.
        assertTrue(AppHost.runUntil { owned() == listOf("jun", "special") })
    }

    @Test
    fun storefrontStartRenewsAnExpiredTokenThenClaimsOnlyTheUsersEntitlements() {
        // This token's time part is 0. Starting the storefront renews it and then claims only this
        // user's entitlement, may.
        db.setDsbCredentials(DSBCredential("coach@example.com", "u1002.0"))
        Robolectric.buildActivity(StorefrontActivity::class.java).setup()

        assertTrue(AppHost.runUntil { owned() == listOf("may") })
        assertNotEquals("u1002.0", db.getDsbCredentials()!!.token)
    }

    @Test
    fun entitlementsForATokenOfNoKnownUserClaimNothing() {
        db.setDsbCredentials(DSBCredential("ghost@example.com", "u9999.${System.currentTimeMillis()}"))
        // Only starts the sync. The test waits with a condition that never holds, then checks that
        // nothing was claimed.
        DSBUtilities.syncDsbEntitlements(app)

        AppHost.runUntil(3_000) { false }
        assertEquals(emptyList<String>(), owned())
        // The user part before the dot is still u9999.
        assertEquals("u9999", db.getDsbCredentials()!!.token.substringBefore('.'))
    }

    @Test
    fun flexIdRequestCarriesTheStorePurchasesAndARefusalIsNotCached() {
        // A store purchase with the id IFS-4471 is set before the storefront starts, so it is
        // recorded when the storefront starts.
        StoreBilling.setPurchase(app, "com.im.220triathlon.issue.2024_06", false, "IFS-4471")
        Robolectric.buildActivity(StorefrontActivity::class.java).setup()

        // The identity service refuses the request: the code's API key is no valid header value.
        assertTrue(AppHost.runUntil { ShadowLog.getLogsForTag(FlexHelper.TAG).any { it.msg == "Flex Response: null" } })
        assertEquals(listOf("IFS-4471"), db.getPurchases().map { it.ifsId })
        // A null response leaves no Flex id stored.
        assertFalse(FlexHelper().hasFlexId(app))
    }
}
