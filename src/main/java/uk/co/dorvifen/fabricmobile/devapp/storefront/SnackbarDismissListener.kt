/*
 * A view click handler that dismisses the snackbar it was built with, whichever view was clicked.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.view.View
import com.google.android.material.snackbar.Snackbar

internal class SnackbarDismissListener internal constructor(private val snackbar: Snackbar) :
    View.OnClickListener {
    override fun onClick(v: View) {
        snackbar.dismiss()
    }
}
