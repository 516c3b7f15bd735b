/*
 * Turns deep-link path segments into Intents for StorefrontActivity. Each open method builds the
 * same base intent with FLAG_ACTIVITY_CLEAR_TOP. It returns that intent unchanged when the path is
 * null, empty, too short or unmatched; otherwise it sets an action string and extras for the
 * storefront to act on. openOneLink is separate: it pulls the af_dp query value out of a URI and
 * decodes it into a new Uri. The helper keeps no state of its own.
 */
package uk.co.dorvifen.fabricmobile.devapp.deeplinking

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import java.net.URLDecoder
import uk.co.dorvifen.fabricmobile.devapp.BuildConfig
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.enums.PurchasableProductType
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService
import uk.co.dorvifen.fabricmobile.devapp.storefront.StorefrontActivity

class IntentHelper {

    companion object {

        val TAG = "Fabric." + IntentHelper::class.java.simpleName

        const val LMA_THE_MANAGER_UNLOCK_ALL = "lmaTheManagerUnlockAll"

    }

    /**
     * The first segment picks a tab or an action; for example ["issue", "42"] gives action
     * "issueDeeplink" with issueId "42", while "home" and any unknown first segment leave the base
     * intent as it is.
     */
    fun openStorefrontFromWebPath(context: Context, path : List<String>? = null) : Intent {

        val intent = Intent(context, StorefrontActivity::class.java)
        // CLEAR_TOP reuses an existing StorefrontActivity in the task and finishes whatever sits
        // above it.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.isEmpty()) return intent

        when (path.first()) {
            "subscribe" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
            }
            "more" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "More")
            }
            "home" -> {
            }
            "issue" -> {
                // An issue link needs a second segment for the id; ["issue"] alone opens the plain
                // storefront.
                if (path.count() <= 1) return intent
                intent.action = "issueDeeplink"
                intent.putExtra("issueId", path[1])
            }
        }

        return intent
    }

    /**
     * Treats the first segment as a SKU and looks it up in the database, so the product type
     * decides the action: a subscription gives "purchaseSubscription" and an in-app purchase gives
     * "purchaseBundle", both carrying the SKU.
     */
    fun openStorefrontBuySubscription(context: Context, path : List<String>? = null) : Intent {

        val intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.isEmpty()) return intent

        val sku = path.first()
        // A new controller is created on each call; if no product matches, the plain intent is
        // returned.
        val product = DatabaseController(RealmDatabaseService()).getProduct(sku) ?: return intent

        when (product.productType) {
            PurchasableProductType.SUBSCRIPTION -> {
                intent.action = "purchaseSubscription"
                intent.putExtra("sku", sku)
            }
            PurchasableProductType.INAPPPURCHASE -> {
                intent.action = "purchaseBundle"
                intent.putExtra("sku", sku)
            }
        }

        return intent
    }

    fun openTheManagerStorefrontLink(context: Context, path: List<String>? = null): Intent {

        val intent = Intent(context, StorefrontActivity::class.java).also { it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP }

        // This check runs before the path is read, so in any other build every link opens only the
        // plain storefront.
        if (BuildConfig.APPLICATION_ID != "lma.themanager") {
            Log.e(TAG, "Bundle ID not authorised to view this offer")
            return intent
        }

        if (path == null || path.isEmpty()) return intent

        when (path.first()) {
            "unlocksub" -> {
                // For example ["unlocksub", "gold"] sets "specialSubscriptionPopup" with alias
                // "gold"; without the alias nothing is set.
                if (path.count() <= 1) return intent
                intent.action = "specialSubscriptionPopup"
                intent.putExtra("specialSubscriptionAlias", path[1])
            }
            "unlockissue" -> {
                Log.i(TAG, "LMA Link: Unlock issue")
                if (path.count() <= 1) return intent
                intent.action = "unlockSingle"
                intent.putExtra("specialIapAlias", path[1])
            }
            "unlockall" -> {
                Log.i(TAG, "LMA Link: Unlock all issues")
                // Unlike the other two cases, this one needs no further segment.
                intent.action = "unlockAllIssues"
            }
            else -> Log.e(TAG, "Unhandled storefront link: ${path.first()}")
        }

        return intent
    }

    /**
     * Maps short first-segment codes to storefront actions; unsupported or unknown codes are
     * logged and return the plain intent.
     */
    fun openStorefrontApsLink(context: Context, path : List<String>? = null) : Intent {

        val intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.isEmpty()) return intent

        when (path.first()) {
            "subs" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Subscribe")
            }
            "cyc", "backissues" -> {
                intent.action = "cycPopup"
            }
            "cyse" -> {
                intent.action = "cysePopup"
            }
            "mfs" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "More")
            }
            "pginissue" -> {
                // At least five segments are required; only indexes 2 and 4 are read. For example
                // ["pginissue", "a", "12", "b", "7"] gives issueId "12" and pageInIssue "7".
                if (path.count() <= 4) return intent
                intent.action = "issueDeeplink"
                intent.putExtra("issueId", path[2])
                intent.putExtra("pageInIssue", path[4])
            }
            "1yearbundle" -> {
                intent.action = "bibPopup"
            }
            "ms" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Library")
            }
            "se" -> {
                intent.action = "broadcastFilterChangeTab"
                // The filter is a string resource resolved through the given context, so its value
                // follows the app's current locale.
                intent.putExtra("filter", context.getString(R.string.library_screen_issue_filter_specials))
            }
            "weba" -> {
                intent.action = "openDynamicScreen"
                intent.putExtra("dynamicScreenID", "library")
            }
            "dc" -> {
                intent.action = "showDatacapture"
            }
            "inc", "rate" -> {
                Log.e(TAG, "Recognised, but unsupported storefront link: ${path.first()}")
            }
            else -> Log.e(TAG, "Unhandled storefront link: ${path.first()}")
        }

        return intent
    }

    /**
     * Handles feature, library, marketing and offer links; marketing links choose their action
     * from the second segment.
     */
    fun openStorefrontFabricLink(context: Context, path : List<String>? = null) : Intent {

        val intent = Intent(context, StorefrontActivity::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP

        if (path == null || path.isEmpty()) return intent

        when (path.first()) {
            "specialfeature" -> {
                // Without a screen id after "specialfeature", the plain storefront is returned.
                if (path.count() <= 1) return intent
                val screenId = path[1]
                intent.action = "openDynamicScreen"
                intent.putExtra("dynamicScreenID", screenId)
            }
            "ms" -> {
                intent.action = "switchTab"
                intent.putExtra("tabTitle", "Library")
            }
            "marketing" -> {
                // A marketing link with no second segment returns the plain intent; an unknown
                // second segment is logged and sets no action.
                if (path.count() <= 1) return intent
                val secondPart = path[1]
                when (secondPart) {
                    "subscription" -> {
                        intent.action = "switchTab"
                        intent.putExtra("tabTitle", "Subscribe")
                    }
                    "more" -> {
                        intent.action = "switchTab"
                        intent.putExtra("tabTitle", "More")
                    }
                    "completeyourcollection", "backissues" -> {
                        intent.action = "cycPopup"
                    }
                    "completeyourspecials" -> {
                        intent.action = "cysePopup"
                    }
                    "backissuebundle" -> {
                        intent.action = "bibPopup"
                    }
                    else -> Log.e(TAG, "Unhandled marketing storefront link: $secondPart")
                }
            }
            "voda" -> {
                // The offer code is the segment after "voda".
                if (path.count() <= 1) return intent
                intent.action = "thirdPartyOffer"
                intent.putExtra("thirdPartyCode", path[1])
            }
            else -> Log.e(TAG, "Unhandled storefront link: ${path.first()}")
        }

        return intent
    }

    /**
     * Returns null when the URI has no host or no af_dp parameter; otherwise returns the decoded
     * af_dp value parsed as a Uri.
     */
    fun openOneLink(fullUri : Uri) : Uri? {

        var parameters = ""
        if (fullUri.host != null) {
            // Takes the query after the last occurrence of the host text (past the path and its
            // "?"), split only on "&".
            parameters = fullUri.toString().split(fullUri.host?: "").last().substringAfter("?")
        } else {
            return null
        }

        // Text with no "&" yields a single piece, and empty text yields one empty piece.
        val splitParams = parameters.split("&")

        val paramMap = HashMap<String, String>()
        splitParams.forEach {
            // The key is the text before the first "="; a piece with no "=" becomes the whole key.
            val key = it.split("=")[0]
            // Values keep any further "=" characters (a pair with none has an empty value), and a
            // repeated key keeps its last value.
            paramMap[key] = it.substringAfter("=", "")
        }

        // Decode the af_dp param and use that as the universal link
        return if (paramMap["af_dp"] != null) {
            // The value is taken from the raw URI text, so it is still percent-encoded here;
            // URLDecoder undoes one layer using UTF-8 and also turns "+" into a space. For example
            // "x%2Fy" becomes "x/y".
            Uri.parse(URLDecoder.decode(paramMap["af_dp"], "UTF-8"))
        } else {
            null
        }
    }
}
