/*
 * Makes every DpadRecyclerView smooth scroll run for a fixed duration, eased by the linear
 * interpolator the caller supplies.
 */
package com.ralvaro.smartersvip.activity

import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator

import com.rubensousa.dpadrecyclerview.DpadRecyclerView

class SeriesSmoothScrollConfig(
    private val linearInterpolator: LinearInterpolator
) : DpadRecyclerView.SmoothScrollBehavior {

    /**
     * Distance is ignored: a scroll of dx 10 and one of dx 1000 both get 150.
     */
    override fun configSmoothScrollByDuration(dx: Int, dy: Int): Int {
        return 150
    }

    override fun configSmoothScrollByInterpolator(dx: Int, dy: Int): Interpolator? = linearInterpolator
}
