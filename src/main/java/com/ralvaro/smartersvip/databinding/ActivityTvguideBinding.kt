/*
 * Inflates activity_tvguide without a parent and exposes its root; the cast throws if the layout's
 * root is not a FrameLayout.
 */
package com.ralvaro.smartersvip.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import com.ralvaro.smartersvip.R

/**
 * What view binding generates for layout/activity_tvguide.xml.
 */
class ActivityTvguideBinding private constructor(val root: FrameLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater) =
            ActivityTvguideBinding(inflater.inflate(R.layout.activity_tvguide, null, false) as FrameLayout)
    }
}
