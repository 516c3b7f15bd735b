/*
 * Builds the search results activity from an ACTION_SEARCH intent and checks that it stays open,
 * that app_name reads "Triathlon", and that the R classes of this package, the two other app
 * packages and appcompat all give app_name the same resource id.
 */
package uk.co.dorvifen.fabricmobile.devapp

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Robolectric starts the app with its own manifest and resources; the three R packages agree. */
@RunWith(RobolectricTestRunner::class)
class AppHostTest {

    @Test
    fun searchActivityStartsWithTheAppsManifestAndResources() {
        val activity = Robolectric.buildActivity(SearchResultsActivity::class.java, Intent(Intent.ACTION_SEARCH)).setup().get()

        assertFalse(activity.isFinishing)
        assertEquals("Triathlon", activity.getString(R.string.app_name))
        assertEquals(R.string.app_name, com.alrefen.triathlon.R.string.app_name)
        assertEquals(R.string.app_name, com.alrefen.imcreader.R.string.app_name)
        assertEquals(R.string.app_name, androidx.appcompat.R.string.app_name)
    }
}
