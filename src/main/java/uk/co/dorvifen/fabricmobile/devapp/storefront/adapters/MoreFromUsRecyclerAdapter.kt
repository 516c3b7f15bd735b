/*
 * Shows one row per MoreFromUsApp, each with a cover image and an optional button, and sends taps
 * on either one to openOrDownloadApp. That method starts the app if the package manager reports it
 * installed and it has a launch intent, and otherwise opens the app's store link with ACTION_VIEW.
 * The button's label and colours come from app.installed at bind time, while the tap re-checks
 * installation, so the action can differ from the label if the app was installed or removed in
 * between.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import uk.co.dorvifen.fabricmobile.devapp.R
import uk.co.dorvifen.fabricmobile.devapp.data.models.MoreFromUsApp
import uk.co.dorvifen.fabricmobile.devapp.storefront.tabs.StorefrontNativeMoreFromUsFragment

/**
 * The list is held by reference and nothing here modifies it; after a change the caller must
 * notify the adapter.
 */
class MoreFromUsRecyclerAdapter(private var dataset: List<MoreFromUsApp>): RecyclerView.Adapter<MoreFromUsRecyclerAdapter.ViewHolder>() {

    companion object {
        val TAG = "Fabric." + MoreFromUsRecyclerAdapter::class.java.simpleName
    }

    class ViewHolder(thisItem: View) : RecyclerView.ViewHolder(thisItem) {

        /**
         * Kept so click handlers can reach the row's context to start activities.
         */
        val thisItem = thisItem

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // create the new view for a single app
        val thisView = LayoutInflater.from(parent.context).inflate(R.layout.view_more_from_us_brand, parent, false)
        return ViewHolder(thisView)
    }

    override fun getItemCount(): Int {
        return dataset.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        // app details
        val app = dataset[position];

        // get image view
        val imageView = holder.itemView.findViewById<ImageView>(R.id.iv_more_from_us_cover)
        Glide.with(imageView.context).load(app.coverImageUrl).into(imageView);
        // Listeners are reassigned on every bind so a recycled row opens the app it currently
        // shows, not the one it showed before.
        imageView.setOnClickListener(View.OnClickListener {
            openOrDownloadApp(holder.thisItem.context, app);
        })

        // get button
        val button = holder.itemView.findViewById<Button>(R.id.bt_more_from_us_download_app)
        // The button is optional in the layout; without it only the cover image responds to taps.
        if (button != null) {

            button.setOnClickListener(View.OnClickListener {
                openOrDownloadApp(holder.thisItem.context, app)
            })

            if (app.installed) {

                // installed, do not show download, show open
                button.setText(button.context.getString(R.string.more_from_us_open_app_button_label));

                // On API 21+ the colour is applied as a tint over the button's existing
                // background; older versions replace the background with a flat colour.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    button.backgroundTintList = button.resources.getColorStateList(R.color.moreFromUsOpenButtonColor);
                } else {
                    button.setBackgroundColor(button.resources.getColor(R.color.moreFromUsOpenButtonColor));
                }

                button.setTextColor(button.resources.getColor(R.color.moreFromUsOpenButtonTextColor));

            } else {

                // not installed
                button.setText(button.context.getString(R.string.more_from_us_download_app_button_label));

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    button.backgroundTintList = button.resources.getColorStateList(R.color.moreFromUsDownloadButtonColor);
                } else {
                    button.setBackgroundColor(button.resources.getColor(R.color.moreFromUsDownloadButtonColor));
                }

                button.setTextColor(button.resources.getColor(R.color.moreFromUsDownloadButtonTextColor));

            }

        }
    }

    /**
     * Example: if the app is installed but getLaunchIntentForPackage returns null, launched stays
     * false and the store link is opened instead.
     */
    private fun openOrDownloadApp(context: Context, app: MoreFromUsApp) {

        var launched = false

        val pm = context.getPackageManager()

        if (StorefrontNativeMoreFromUsFragment.isPackageInstalled(app.appId, pm)) {

            val launchIntent = pm.getLaunchIntentForPackage(app.appId)
            if (launchIntent != null) {
                context.startActivity(launchIntent)
                launched = true
            }

        }

        if (!launched) {
            // The store link is parsed as a URI, so whatever handles ACTION_VIEW for it (a store
            // app or a browser) is started.
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(app.storeLink)))
        }

    }

}
