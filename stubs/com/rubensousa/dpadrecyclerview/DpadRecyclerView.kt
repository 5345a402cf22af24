// Stand-in for com.rubensousa.dpadrecyclerview (not served by the registry): a RecyclerView with a
// LinearLayoutManager that applies extra layout space, parent alignment of the focused child,
// smooth-scroll duration and interpolator, focus-out rules and layout-completed listeners.
package com.rubensousa.dpadrecyclerview

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.view.animation.Interpolator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

interface ExtraLayoutSpaceStrategy {
    fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int
    fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int
}

class ParentAlignment(
    val edge: Edge,
    val offset: Int,
    val fraction: Float,
    val isFractionEnabled: Boolean,
    val preferKeylineOverEdge: Boolean
) {
    /**
     * In this stub Edge has only MIN, while the library's enum also has other edges such as MAX
     * and MIN_MAX.
     */
    enum class Edge { MIN }
}

class DpadRecyclerView(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {

    interface SmoothScrollBehavior {
        fun configSmoothScrollByDuration(dx: Int, dy: Int): Int
        fun configSmoothScrollByInterpolator(dx: Int, dy: Int): Interpolator?
    }

    interface OnLayoutCompletedListener {
        fun onLayoutCompleted(state: State)
    }

    private var extraLayoutSpaceStrategy: ExtraLayoutSpaceStrategy? = null
    private var parentAlignment: ParentAlignment? = null
    private var smoothAlignment = false
    private var smoothScrollBehavior: SmoothScrollBehavior? = null
    private var focusOutFront = true
    private var focusOutBack = true
    private val layoutCompletedListeners = ArrayList<OnLayoutCompletedListener>()
    /**
     * In this stub layout is done by a plain LinearLayoutManager, unlike the library, where
     * DpadRecyclerView uses its own PivotLayoutManager.
     */
    private val linearLayoutManager = object : LinearLayoutManager(
        context, attrs?.getAttributeIntValue(ANDROID_NS, "orientation", VERTICAL) ?: VERTICAL, false
    ) {
        override fun calculateExtraLayoutSpace(state: State, extraLayoutSpace: IntArray) {
            val strategy = extraLayoutSpaceStrategy ?: return super.calculateExtraLayoutSpace(state, extraLayoutSpace)
            extraLayoutSpace[0] = strategy.calculateStartExtraLayoutSpace(state)
            extraLayoutSpace[1] = strategy.calculateEndExtraLayoutSpace(state)
        }

        override fun onLayoutCompleted(state: State) {
            super.onLayoutCompleted(state)
            layoutCompletedListeners.forEach { it.onLayoutCompleted(state) }
        }

        // The focused child's start goes to the keyline (offset plus fraction of the size); with
        // Edge.MIN the list does not scroll back past its start to reach the keyline.
        override fun requestChildRectangleOnScreen(
            parent: RecyclerView, child: View, rect: Rect, immediate: Boolean, focusedChildVisible: Boolean
        ): Boolean {
            val alignment = parentAlignment
                ?: return super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible)
            val horizontal = orientation == HORIZONTAL
            val size = if (horizontal) width else height
            val keyline = alignment.offset + if (alignment.isFractionEnabled) (alignment.fraction * size).toInt() else 0
            var delta = (if (horizontal) child.left else child.top) - keyline
            // In this stub alignment.edge is ignored: only preferKeylineOverEdge decides whether
            // scrolling stops at the list start, and scrolling never stops at the end, whereas the
            // library uses the edge setting to choose where alignment stops.
            if (!alignment.preferKeylineOverEdge) {
                delta = maxOf(delta, -(if (horizontal) parent.computeHorizontalScrollOffset() else parent.computeVerticalScrollOffset()))
            }
            if (delta == 0) return false
            val dx = if (horizontal) delta else 0
            val dy = if (horizontal) 0 else delta
            if (smoothAlignment && !immediate) parent.smoothScrollBy(dx, dy) else parent.scrollBy(dx, dy)
            return true
        }
    }

    init {
        layoutManager = linearLayoutManager
    }

    fun setExtraLayoutSpaceStrategy(strategy: ExtraLayoutSpaceStrategy?) {
        extraLayoutSpaceStrategy = strategy
        requestLayout()
    }

    fun setParentAlignment(alignment: ParentAlignment, smooth: Boolean) {
        parentAlignment = alignment
        smoothAlignment = smooth
    }

    fun setSmoothScrollBehavior(behavior: SmoothScrollBehavior?) {
        smoothScrollBehavior = behavior
    }

    override fun smoothScrollBy(dx: Int, dy: Int) {
        val behavior = smoothScrollBehavior ?: return super.smoothScrollBy(dx, dy)
        smoothScrollBy(dx, dy, behavior.configSmoothScrollByInterpolator(dx, dy), behavior.configSmoothScrollByDuration(dx, dy))
    }

    fun setFocusOutAllowed(throughFront: Boolean, throughBack: Boolean) {
        focusOutFront = throughFront
        focusOutBack = throughBack
    }

    // Keeps focus on the edge item when it would leave the list through a blocked end.
    override fun focusSearch(focused: View, direction: Int): View? {
        val next = super.focusSearch(focused, direction)
        if (next != null && findContainingItemView(next) != null) return next
        val horizontal = linearLayoutManager.orientation == HORIZONTAL
        val front = direction == (if (horizontal) FOCUS_LEFT else FOCUS_UP)
        val back = direction == (if (horizontal) FOCUS_RIGHT else FOCUS_DOWN)
        return if ((front && !focusOutFront) || (back && !focusOutBack)) focused else next
    }

    fun addOnLayoutCompletedListener(listener: OnLayoutCompletedListener) {
        layoutCompletedListeners.add(listener)
    }

    private companion object {
        const val ANDROID_NS = "http://schemas.android.com/apk/res/android"
    }
}
