/*
 * Builds a carousel page from only the content object's id, which is kept in the fragment's
 * arguments. onCreateView looks that id up again in the Realm-backed store, then fills in the
 * title and loads the thumbnail with Glide. The arguments bundle is kept when the system
 * re-creates the fragment, so the page can be rebuilt without the object itself.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.issuecarousel

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.ContentObject
import uk.co.dorvifen.fabricmobile.devapp.services.database.DatabaseController
import uk.co.dorvifen.fabricmobile.devapp.services.database.RealmDatabaseService

/**
 * One page of the issue carousel: the stored content object's cover and title.
 */
class IssueCarouselItem : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = inflater.inflate(R.layout.view_issue_carousel_item, container, false)
        // If the id is missing or nothing is stored under it, the page keeps the layout's own
        // empty title and cover.
        val item = arguments?.getString(ARG_CONTENT_OBJECT_ID)?.let { DatabaseController(RealmDatabaseService()).getContentObject(it) }
        if (item != null) {
            result.findViewById<TextView>(R.id.tv_issue_carousel_title).text = item.title
            val imageView = result.findViewById<ImageView>(R.id.iv_issue_carousel_cover)
            Glide.with(imageView.context).load(item.thumbnail).into(imageView)
        }
        return result
    }

    companion object {
        private const val ARG_CONTENT_OBJECT_ID = "contentObjectId"

        fun newInstance(contentObject: ContentObject): IssueCarouselItem = IssueCarouselItem().apply {
            arguments = Bundle().apply { putString(ARG_CONTENT_OBJECT_ID, contentObject.id) }
        }
    }
}
