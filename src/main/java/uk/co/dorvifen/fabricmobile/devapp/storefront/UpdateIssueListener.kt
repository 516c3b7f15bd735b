/*
 * A dialog click handler that, on any button or list item, passes the whole stored intent to the
 * activity's updateIssue rather than the issue ID.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import android.content.Intent
import com.google.android.material.dialog.MaterialAlertDialogBuilder

internal class UpdateIssueListener internal constructor(
    private val builder: MaterialAlertDialogBuilder,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val issueId: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        storefrontActivity.updateIssue(intent)
    }
}
