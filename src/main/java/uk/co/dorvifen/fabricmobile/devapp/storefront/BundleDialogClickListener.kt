package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.DialogInterface
import uk.co.dorvifen.fabricmobile.devapp.data.enums.IssueBundle

internal class BundleDialogClickListener internal constructor(
    private val items: List<IssueBundle>,
    private val storefrontActivity: StorefrontActivity
) : DialogInterface.OnClickListener {
    /**
     * This will be invoked when an item in the dialog is clicked.
     * @param dialog The dialog that received the click
     * @param which The button that was clicked (ex.
     * [DialogInterface.BUTTON_POSITIVE]) or the position
     * of the item clicked
     */
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which is the list position, so items must match the dialog's item order or this throws.
        val selectedBundle = items[which]
        storefrontActivity.showBundleDialog(selectedBundle)
    }
}
