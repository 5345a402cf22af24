/*
 * Binds PosterAdapter to series. seriesID identifies a poster, the name is its title, the series
 * colour fills it, and confirmed toggles go into the shared AppConst.seriesStreamIDsToNotify set.
 */
package com.ralvaro.smartersvip.adapter

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.firebase.database.DatabaseReference
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.model.SeriesDBModel
import com.ralvaro.smartersvip.utils.AppConst

class SeriesPosterAdapter(
    context: Context,
    seriesList: ArrayList<SeriesDBModel>,
    posterBGColorPalleteView: View,
    currentIndexPosition: Int,
    lifecycleScope: LifecycleCoroutineScope,
    firebaseDBReference: DatabaseReference?,
    rootNode: String,
    rowLabel: String
) : PosterAdapter<SeriesDBModel>(
    context, seriesList, posterBGColorPalleteView, currentIndexPosition, lifecycleScope, firebaseDBReference,
    rootNode, rowLabel, R.color.series_poster, AppConst.seriesStreamIDsToNotify
) {
    /**
     * A null seriesID leaves the poster without long-press favouriting.
     */
    override fun idOf(item: SeriesDBModel) = item.seriesID

    override fun nameOf(item: SeriesDBModel) = item.name
}
