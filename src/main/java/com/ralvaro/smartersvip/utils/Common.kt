/*
 * Shares one process-wide database handler with small helpers that read the saved app type and the
 * layout direction, and scale dp to pixels.
 */
package com.ralvaro.smartersvip.utils

import android.content.Context
import android.view.View
import com.ralvaro.smartersvip.database.LiveStreamDBHandler

object Common {
    /**
     * AppTest sets this from the sample provider, then closes and nulls it after each test.
     */
    var liveStreamDBHandler: LiveStreamDBHandler? = null

    /**
     * Gives an empty string when no app type was saved.
     */
    fun getCurrentAPPType(context: Context): String? =
        context.getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .getString(AppConst.LOGIN_PREF_APP_TYPE, "")

    fun isSelectedLocaleRTL(context: Context): Boolean =
        context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL

    /**
     * Turns a size in dp into pixels for the screen's density.
     */
    fun convertDpToPixel(value: Int, context: Context): Int =
        (value * context.resources.displayMetrics.density).toInt()
}
