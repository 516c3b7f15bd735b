package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.view.View

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.alrefen.triathlon.R

/**
 *  An implementation of a ViewHolder which can be swiped
 */
open class SwipableViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * The item layout must contain view_foreground, or construction fails when null is assigned.
     */
    var viewForeground: ConstraintLayout = itemView.findViewById(R.id.view_foreground)
}
