// Build placeholder: the build compiles it only while src/main/java has no FabricEventLogger
// (its gaps belong to the accounts and purchases issue); delete it when the real class compiles.
package uk.co.dorvifen.fabricmobile.devapp.services.analytics

import android.content.Context

class FabricEventLogger private constructor() {

    fun logAction(withCategory: String, withEvent: String, withLabel: String?, withIndex: Long? = null, withDimensions: Map<Int, String?>? = null) {
    }

    companion object {
        fun getInstance(context: Context): FabricEventLogger = FabricEventLogger()
    }
}
