/*
 * Binds PosterAdapter to movie streams. The stream ID identifies a poster, the name is its title,
 * the movie colour fills it, and confirmed toggles go into the shared
 * AppConst.moviesStreamIDsToNotify set.
 */
package com.ralvaro.smartersvip.adapter

import android.content.Context
import android.view.View
import androidx.lifecycle.LifecycleCoroutineScope
import com.google.firebase.database.DatabaseReference
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.model.LiveStreamsDBModel
import com.ralvaro.smartersvip.utils.AppConst

class MoviePosterAdapter(
    context: Context,
    moviesList: ArrayList<LiveStreamsDBModel>,
    posterBGColorPalleteView: View,
    currentIndexPosition: Int,
    lifecycleScope: LifecycleCoroutineScope,
    firebaseDBReference: DatabaseReference?,
    rootNode: String,
    rowLabel: String
) : PosterAdapter<LiveStreamsDBModel>(
    context, moviesList, posterBGColorPalleteView, currentIndexPosition, lifecycleScope, firebaseDBReference,
    rootNode, rowLabel, R.color.movie_poster, AppConst.moviesStreamIDsToNotify
) {
    /**
     * A null stream ID leaves the poster without long-press favouriting.
     */
    override fun idOf(item: LiveStreamsDBModel) = item.streamId

    override fun nameOf(item: LiveStreamsDBModel) = item.name
}
