/*
 * Gives a DpadRecyclerView a layout-completed callback that does nothing, so finished layouts
 * trigger no action.
 */
package com.ralvaro.smartersvip.activity

import androidx.recyclerview.widget.RecyclerView

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class SeriesLayoutCompletedListener : DpadRecyclerView.OnLayoutCompletedListener {
    override fun onLayoutCompleted(state: RecyclerView.State) {
    }
}
