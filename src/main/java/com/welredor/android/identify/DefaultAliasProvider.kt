package com.welredor.android.identify

/**
 * The identity that the app sets with Welredor.setIdentity(String).
 */
internal class DefaultAliasProvider : AliasProvider(TAG) {
    /**
     * Stores the identity under the fixed tag TAG.
     */
    fun setIdentity(identity: String) = setAlias(identity)

    companion object {
        const val TAG = "identity"
    }
}
