package com.ralvaro.smartersvip.activity

import androidx.recyclerview.widget.RecyclerView

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class SeriesLayoutCompletedListener : DpadRecyclerView.d_2 {
    /**
     * Layout-completed callbacks are ignored; the state is never read.
     */
    override fun onLayoutCompleted(state: RecyclerView.B_2) {
    }
}
