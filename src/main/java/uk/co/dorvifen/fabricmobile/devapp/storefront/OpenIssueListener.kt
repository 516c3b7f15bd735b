/*
 * A dialog click handler that, whichever button or list item is pressed, opens the stored issue ID
 * in the activity with null as the second argument.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class OpenIssueListener internal constructor(
    private val builder: MaterialAlertDialogBuilder,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val issueId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        storefrontActivity.openIssue(issueId, null)
    }
}
