/*
 * Shows one screenshot on a fullscreen page. newInstance stores the image URL and the thumbnail
 * size in the fragment arguments. onViewCreated reads them back and has Glide load the URL into
 * the layout's image view. Because the arguments bundle is the only state carried across, the
 * values survive when the framework recreates the fragment.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.seeinside

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import uk.co.dorvifen.fabricmobile.devapp.R

class SeeInsideFullscreenItem : Fragment() {
    companion object {
        @SuppressLint("LogNotTimber")
        val TAG: String = "Fabric." + SeeInsideFullscreenItem::class.java.simpleName

        const val BUNDLE_IMAGE_URL = "imageUrl"
        const val BUNDLE_SMALL_WIDTH = "smallWidth"
        const val BUNDLE_SMALL_HEIGHT = "smallHeight"

        /**
         * Both sizes default to 0 when left out, while the pager adapter passes its own values,
         * which are -1 if they were never set.
         */
        fun newInstance(
            resource: String,
            smallThumbWidth: Int = 0,
            smallThumbHeight: Int = 0
        ): SeeInsideFullscreenItem {
            val item = SeeInsideFullscreenItem()
            val bundle = Bundle()
            bundle.putString(BUNDLE_IMAGE_URL, resource)
            bundle.putInt(BUNDLE_SMALL_WIDTH, smallThumbWidth)
            bundle.putInt(BUNDLE_SMALL_HEIGHT, smallThumbHeight)
            item.arguments = bundle

            return item
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With no parent container no view is inflated, and the framework then does not call
        // onViewCreated.
        return if (container == null) {
            null
        } else {
            inflater.inflate(
                R.layout.view_see_inside_fullscreen_screenshot, container,
                false
            )
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        arguments?.let {
            // If the URL is missing, the image view is left unloaded.
            it.getString(BUNDLE_IMAGE_URL)?.let { imageUrl ->
                // Thumbnail size is read but not used yet.
                val smallWidth = arguments?.getInt(BUNDLE_SMALL_WIDTH) ?: 0
                val smallHeight = arguments?.getInt(BUNDLE_SMALL_HEIGHT) ?: 0

                val imageView: ImageView? =
                    view.findViewById(R.id.iv_see_inside_fullscreen_screenshot)
                // A layout without this id gives null here, and no load is attempted instead of
                // failing.
                if (imageView != null) {
                    Glide.with(imageView)
                        .load(imageUrl).into(imageView)
                }
            }
        }

    }

}
