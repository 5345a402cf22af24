/*
 * Shows movie categories as vertical rows, each with a title and its own horizontal D-pad poster
 * list driven by a MoviePosterAdapter. Rows whose movie list is empty are collapsed instead of
 * removed. A favourites row, marked by category ID "-1", is kept at index 0: it is inserted,
 * replaced in place or removed there. After each favourites change the adapter calls back into
 * DashboardTVActivity to refresh top picks, continue watching and sub-adapters, choosing which
 * callbacks to make from emitItem, totalRowItems and the shared AppConst.moviesStreamIDsToNotify.
 * categoriesList is the caller's list and is changed in place.
 */
package com.ralvaro.smartersvip.adapter

import com.rubensousa.dpadrecyclerview.ExtraLayoutSpaceStrategy

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Interpolator
import android.view.animation.LinearInterpolator
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView

import com.google.firebase.database.DatabaseReference
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.activity.DashboardTVActivity
import com.ralvaro.smartersvip.model.LiveStreamsDBModel
import com.ralvaro.smartersvip.model.MoviesModelClass
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common.convertDpToPixel
import com.ralvaro.smartersvip.utils.Common.isSelectedLocaleRTL

import java.util.ArrayList

/**
 * categoriesList is modified in place by the add and remove methods, so the list the caller passed
 * in sees those changes. The colour palette view, lifecycle scope, Firebase reference and rootNode
 * are not used here; they are only passed on to each row's poster adapter.
 */
class MovieCategoriesAdapter(
    private val context: Context,
    private val categoriesList: ArrayList<MoviesModelClass>,
    private val posterBGColorPalleteView: View,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val firebaseDBReference: DatabaseReference?,
    private val rootNode: String
) : RecyclerView.Adapter<MovieCategoriesAdapter.ViewHolder>() {

    /**
     * A new MoviePosterAdapter is created on every bind, so rebinding a row with notifyItemChanged
     * gives it fresh poster data. Any exception is caught and ignored, and the recycled holder
     * then keeps whatever state it had before.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {
            // Visibility is set back to VISIBLE on every bind because holders are recycled and may
            // still be GONE from an earlier empty row.
            if (categoriesList[position].moviesList.size > 0) {
                holder.rootContainer.visibility = View.VISIBLE
                holder.categoryName.visibility = View.VISIBLE
                holder.mainRecyclerView.visibility = View.VISIBLE
                if (isSelectedLocaleRTL(context)) {
                    // The favourites row ("-1") counts the movies it actually holds. Other rows
                    // show the server counter, or 0 if it is null. For example, a category with a
                    // counter of 120 but only 20 loaded movies shows 120.
                    val vodCount =
                        if (categoriesList[position].liveStreamCategoryID == "-1") {
                            categoriesList[position].moviesList.size
                        } else {
                            categoriesList[position].liveStreamCounter ?: 0

                        }
                    // The RTL format string takes the count first and the name second, while the
                    // LTR string below takes them in the opposite order.
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count_rtl,
                        vodCount.toString(),
                        categoriesList[position].liveStreamCategoryName
                    )
                } else {
                    val vodCount =
                        if (categoriesList[position].liveStreamCategoryID == "-1") {
                            categoriesList[position].moviesList.size
                        } else {
                            categoriesList[position].liveStreamCounter ?: 0


                        }
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count,
                        categoriesList[position].liveStreamCategoryName,
                        vodCount.toString()
                    )
                }

                    // Before the start of the row, items are laid out ahead of time across half
                    // the row's width, and nothing extra is laid out past the end. A row 1920 px
                    // wide gets 960 px of extra space at its start.
                    holder.mainRecyclerView.setExtraLayoutSpaceStrategy(object :
                        ExtraLayoutSpaceStrategy {
                        override fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int {
                            return 0
                        }

                        override fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int {
                            return holder.mainRecyclerView.width / 2
                        }

                    })


                // This title always uses liveStreamCounter, with 0 when null, rather than
                // vodCount. So for the favourites row it can differ from the header shown above.
                // The !! on currentIndexPosition throws when it is null, and the outer catch then
                // ends binding before the row is configured.
                val posterAdapter = MoviePosterAdapter(
                    context, categoriesList[position].moviesList, posterBGColorPalleteView,
                    categoriesList[position].currentIndexPosition!!, lifecycleScope,
                    firebaseDBReference, rootNode,"${categoriesList[position].liveStreamCategoryName} (${categoriesList[position].liveStreamCounter ?: 0})"
                )


                // 35 dp is converted to pixels for the current screen density before being used as
                // the alignment offset.
                val alignmentOffset = convertDpToPixel(
                    35,context
                )
                // The focused poster is aligned from the row's start (MIN) edge, using the 35 dp
                // offset and a 0.45 fraction of the row.
                val alignment = com.rubensousa.dpadrecyclerview.ParentAlignment(
                    com.rubensousa.dpadrecyclerview.ParentAlignment.Edge.MIN,
                    alignmentOffset,
                    0.45f,
                    true, false
                )
                holder.mainRecyclerView.setParentAlignment(
                    alignment,
                    true
                )
                // Every smooth scroll in the row lasts 200 ms at a constant speed, whatever the
                // distance scrolled.
                val linearInterpolator = LinearInterpolator()
                val customScrollBehavior = object :
                    DpadRecyclerView.SmoothScrollBehavior {
                    override fun configSmoothScrollByDuration(dx: Int, dy: Int): Int {
                        return 200
                    }

                    override fun configSmoothScrollByInterpolator(
                        dx: Int,
                        dy: Int
                    ): Interpolator? {
                        return linearInterpolator
                    }
                }
                holder.mainRecyclerView.setSmoothScrollBehavior(customScrollBehavior)
                // D-pad focus cannot leave the row through either its start or its end, so left
                // and right presses at the edges stay inside the row.
                holder.mainRecyclerView.setFocusOutAllowed(false, false)

                // The adapter is attached only after alignment, scroll behaviour and focus rules
                // are set, so the first layout already uses them.
                holder.mainRecyclerView.adapter = posterAdapter

            } else {
                holder.rootContainer.visibility = View.GONE
                holder.categoryName.visibility = View.GONE
                holder.mainRecyclerView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }

    }


    /**
     * The layout is chosen by locale when the holder is created. Both layouts must contain the
     * three IDs that ViewHolder looks up.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return if (isSelectedLocaleRTL(context)) {
            val view =
                LayoutInflater.from(context).inflate(R.layout.poster_layout_rtl, parent, false)
            ViewHolder(view)
        } else {

            val view =
                LayoutInflater.from(context).inflate(R.layout.poster, parent, false)
            ViewHolder(view)
        }
    }

    /**
     * Does nothing when categoriesList is empty. If index 0 is not yet a favourites row, the new
     * row is inserted there. Otherwise the existing row's name, ID and movies are overwritten.
     * Because equals on a null String? returns false, a null emitItem falls through to the final
     * else branch.
     */
    fun addFavoritesInAdapter(
        favoriteMovieModelClass: MoviesModelClass,
        totalRowItems: Int, emitItem: String?, streamID: String?, streamId: String?
    ) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID!! != "-1") {
                try {
                    categoriesList.add(0, favoriteMovieModelClass)
                    notifyItemInserted(0)

                    // With totalRowItems of 1, the activity is first told about the favourites
                    // insertion, and then top picks and continue watching are refreshed for
                    // streamId.
                    if (totalRowItems == 1) {
                        if (context is DashboardTVActivity) {
                            context.favoriteRowInsertedMoviesFirstTime(
                                emitItem
                            )
                        }
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter(streamId.toString())
                        }
                        if (context is DashboardTVActivity) {
                            context.notifyMoviesContinueWatchingAdapterFavorites(
                                streamId
                            )
                        }
                    } else if (emitItem.equals("top_picks")) {

                        if (context is DashboardTVActivity) {
                            context.favoriteRowInsertedMoviesFirstTime(
                                emitItem
                            )
                        }

                    }

                    else if (emitItem.equals("updateFromfirebase")) {
                        // With fewer than two items, the activity receives the stream IDs of every
                        // non-null movie in the new row. Entries that are null or have a null
                        // streamId are skipped.
                        if (totalRowItems < 2) {
                            val moviesStreamIDsList: ArrayList<String> = ArrayList()
                            try {
                                if (favoriteMovieModelClass.moviesList.isNotEmpty()) {
                                    for (movie: LiveStreamsDBModel? in favoriteMovieModelClass.moviesList) {
                                        if (movie != null) {
                                            if (movie.streamId != null) {
                                                moviesStreamIDsList.add(movie.streamId.toString())
                                            }
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                            }

                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapterAfterResume(
                                    moviesStreamIDsList
                                )
                            }
                            if (context is DashboardTVActivity) {
                                context.favoriteRowInsertedMoviesFirstTime(
                                    emitItem
                                )
                            }
                            if (context is DashboardTVActivity) {
                                context.notifyMoviesContinueWatchingAdapterFavorites(
                                    streamId
                                )
                            }
                            // Returning here skips the sub-adapter refresh when no IDs are
                            // pending. Otherwise the IDs are copied into a new list before they
                            // are handed to the activity.
                            if (AppConst.moviesStreamIDsToNotify.isEmpty()) {
                                return
                            }

                            val streamIDsToNotify: ArrayList<String> = ArrayList()
                            streamIDsToNotify.addAll(AppConst.moviesStreamIDsToNotify)
                            if (context is DashboardTVActivity) {
                                context.notifySubAdapterWithStreamIDAfterResumeMovies(
                                    streamIDsToNotify
                                )
                            }
                        } else {
                            // With two or more items, the refresh calls take no stream ID. This
                            // differs from the single-item path above, which passes the collected
                            // IDs.
                            if (context is DashboardTVActivity) {
                                context.notifyTopPicksAdapter()
                            }
                            if (context is DashboardTVActivity) {
                                context.notifyMoviesContinueWatchingAdapter()
                            }
                            if (AppConst.moviesStreamIDsToNotify.isEmpty()) {
                                return
                            }

                            val streamIDsToNotify: ArrayList<String> = ArrayList()
                            streamIDsToNotify.addAll(AppConst.moviesStreamIDsToNotify)
                            if (context is DashboardTVActivity) {
                                context.notifySubAdapterWithStreamIDAfterResumeMovies(
                                    streamIDsToNotify
                                )
                            }
                        }

                    } else if (emitItem.equals("resumed")) {
                        // "resumed" makes the same refreshes as the totalRowItems == 1 case, but
                        // notifies the favourites insertion last instead of first.
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter(streamId.toString())
                        }
                        if (context is DashboardTVActivity) {
                            context.notifyMoviesContinueWatchingAdapterFavorites(
                                streamId
                            )
                        }
                        if (context is DashboardTVActivity) {
                            context.favoriteRowInsertedMoviesFirstTime(
                                emitItem
                            )
                        }
                    } else {
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter(streamId.toString())
                        }
                        if (context is DashboardTVActivity) {
                            context.notifyMoviesContinueWatchingAdapterFavorites(
                                streamId
                            )
                        }
                    }
                } catch (e: Exception) {
                }

            } else {
                // The existing favourites row is updated in place and rebound rather than
                // reinserted, so its position at 0 and its holder are kept.
                categoriesList[0].liveStreamCategoryName =
                    favoriteMovieModelClass.liveStreamCategoryName
                categoriesList[0].liveStreamCategoryID =
                    favoriteMovieModelClass.liveStreamCategoryID
                categoriesList[0].moviesList = favoriteMovieModelClass.moviesList
                notifyItemChanged(0)
                // Only an empty emitItem or "updateFromfirebase" triggers activity refreshes after
                // a replacement. A null or any other value only rebinds the row.
                if (emitItem.equals("")) {
                    (context as DashboardTVActivity).notifyTopPicksAdapter(streamId.toString())
                    (context as DashboardTVActivity).notifyMoviesContinueWatchingAdapterFavorites(
                        streamId
                    )
                } else if (emitItem.equals("updateFromfirebase")) {
                    try {
                        if (context is DashboardTVActivity) {
                            context.notifyTopPicksAdapter(
                                streamId
                            )
                        }
                        if (context is DashboardTVActivity) {
                            context.notifyMoviesContinueWatchingAdapterFavorites(
                                streamId
                            )
                        }
                        // As in the insert path, the sub-adapter refresh runs only when
                        // AppConst.moviesStreamIDsToNotify has entries, and it receives a copy of
                        // them.
                        if (AppConst.moviesStreamIDsToNotify.isEmpty()) {
                            return
                        }
                        val streamIDsToNotify: ArrayList<String> = ArrayList()
                        streamIDsToNotify.addAll(AppConst.moviesStreamIDsToNotify)
                        if (context is DashboardTVActivity) {
                            context.notifySubAdapterWithStreamIDAfterResumeMovies(
                                streamIDsToNotify
                            )
                        }
                    } catch (e: Exception) {

                    }
                }
            }

        }
    }


    /**
     * The old size is read before appending so the inserted range starts in the right place. For
     * example, 10 rows plus 5 new ones gives notifyItemRangeInserted(10, 5). The activity's loader
     * is hidden after the rows are added.
     */
    fun addMoreData(newItems: ArrayList<MoviesModelClass>) {
        try {
            val lastPosition: Int = categoriesList.size
            categoriesList.addAll(newItems)
            notifyItemRangeInserted(lastPosition, newItems.size)
            if (context is DashboardTVActivity) {
                context.hideLoader()
            }
        } catch (e: Exception) {

        }


    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    /**
     * These three views are looked up once per holder and reused on every bind.
     */
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var mainRecyclerView: DpadRecyclerView =
            view.findViewById(R.id.mainRecyclerView)
        var categoryName: TextView = view.findViewById(R.id.category_name)
        var rootContainer: ConstraintLayout = view.findViewById(R.id.rootContainer)
    }


    /**
     * Removes index 0 only when it is the favourites row. Otherwise nothing changes.
     * removedItemPos is passed to the activity only when totalRowItems is 1.
     */
    fun removeFavoritesRowFromAdapter(totalRowItems: Int, emitItem: String?, removedItemPos: Int) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                categoriesList.removeAt(0)
                notifyItemRemoved(0)
                if (totalRowItems == 1) {
                    (context as DashboardTVActivity).favoriteRowRemovedMovies(removedItemPos)
                }
            }
        }
    }

    /**
     * Only the first row with a matching ID is rebound, which rebuilds its poster adapter. No
     * change is made when no row matches.
     */
    fun notifyRowWithCategoryID(categoryID: String) {
        for (index in categoriesList.indices) {
            if (categoriesList[index].liveStreamCategoryID == categoryID) {
                notifyItemChanged(
                    index,
                )
                break
            }
        }
    }

}
