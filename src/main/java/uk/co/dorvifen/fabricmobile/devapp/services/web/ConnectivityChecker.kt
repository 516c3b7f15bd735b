package uk.co.dorvifen.fabricmobile.devapp.services.web

import android.content.Context
import com.alrefen.imcreader.util.SupportUtilities

/**
 * Tells whether the device has a connected network.
 */
object ConnectivityChecker {

    /**
     * The rule for "available" is whichever one SupportUtilities applies; this only delegates to
     * it.
     */
    fun isConnected(context: Context): Boolean = SupportUtilities.isNetworkAvailable(context)
}
