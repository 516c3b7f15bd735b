/*
 * An ItemTouchHelper callback that takes its drag and swipe directions from the caller. onSwiped
 * forwards each swipe to the listener with the row's adapterPosition, so the listener can update
 * or remove that row in its adapter.
 */
package uk.co.dorvifen.fabricmobile.devapp.storefront.customviews

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Hands a swiped row, with its position, to the listener; rows are not moved by dragging.
 */
class RecyclerItemTouchHelper(
    dragDirs: Int,
    swipeDirs: Int,
    private val listener: RecyclerItemTouchHelperListener
) : ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface RecyclerItemTouchHelperListener {
        fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    /**
     * Returning false refuses every move, even when dragDirs allows dragging.
     */
    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        listener.onSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }
}
