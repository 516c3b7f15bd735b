package uk.co.dorvifen.fabricmobile.devapp.storefront.adapters

import android.view.View

/**
 * Taps and long presses on a recycler's rows, with the row's position.
 */
interface OnRecyclerEventListener {
    fun onClick(view: View, position: Int)

    /**
     * Return true to consume the long press, as with View.OnLongClickListener.
     */
    fun onLongClick(view: View, position: Int): Boolean
}
