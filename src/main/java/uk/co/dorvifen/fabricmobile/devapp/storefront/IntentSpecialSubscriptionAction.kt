/*
 * A no-argument callback that reads the intent's "specialSubscriptionAlias" extra and passes it to
 * the activity's unlockSpecialSubscription, with no connectivity check first.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront

import android.content.Intent
import kotlin.jvm.internal.Ref
import uk.co.dorvifen.fabricmobile.devapp.Broadcasts

internal class IntentSpecialSubscriptionAction internal constructor(
    private val broadcasts: Broadcasts,
    private val storefrontActivity: StorefrontActivity,
    private val intent: Intent,
    private val hasHandledIntent: Ref.BooleanRef
) : () -> Unit {
    override fun invoke() {
        val specialSubscriptionAlias =
            intent.getStringExtra("specialSubscriptionAlias")
        // If the extra is absent, nothing happens and no message is shown.
        specialSubscriptionAlias?.let { alias ->
            storefrontActivity.unlockSpecialSubscription(alias)
        }
    }
}
