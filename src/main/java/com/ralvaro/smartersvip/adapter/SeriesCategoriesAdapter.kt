/*
 * Shows series categories as a vertical list of rows, each holding a horizontal DpadRecyclerView
 * of posters filled by its own SeriesPosterAdapter. The categoriesList passed in is changed in
 * place by addMoreData, addFavoritesInAdapter and removeFavoritesRowFromAdapter. Each change is
 * followed by the matching RecyclerView notify call so adapter positions stay in step with the
 * list. A row whose liveStreamCategoryID is "-1" acts as the favorites row, and the add and remove
 * methods only inspect index 0 to decide whether it exists. Many paths call back into
 * DashboardTVActivity to refresh its other adapters, and most exceptions are caught and dropped
 * without logging.
 */
package com.ralvaro.smartersvip.adapter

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
import com.rubensousa.dpadrecyclerview.ExtraLayoutSpaceStrategy
import com.rubensousa.dpadrecyclerview.ParentAlignment
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.activity.DashboardTVActivity
import com.ralvaro.smartersvip.model.SeriesModelClass
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common

/**
 * The adapter never reads posterBGColorPalleteView, lifecycleScope, firebaseDBReference or
 * rootNode itself; it only hands them to each row's SeriesPosterAdapter.
 */
class SeriesCategoriesAdapter(
    private val context: Context,
    private val categoriesList: ArrayList<SeriesModelClass>, private val posterBGColorPalleteView: View,
    private val lifecycleScope: LifecycleCoroutineScope,
    private val firebaseDBReference: DatabaseReference?, private val rootNode: String
) : RecyclerView.Adapter<SeriesCategoriesAdapter.ViewHolder>() {


    /**
     * The three views are looked up once per holder, so both the RTL and the LTR layout must
     * contain all three ids.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var mainRecyclerView: DpadRecyclerView = itemView.findViewById(R.id.mainRecyclerView)
        var categoryName: TextView = itemView.findViewById(R.id.category_name)
        var rootContainer: ConstraintLayout = itemView.findViewById(R.id.rootContainer)
    }

    /**
     * The layout is chosen by locale direction when the holder is created and viewType is ignored,
     * so a recycled holder keeps the layout it was first inflated with.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        if (Common.isSelectedLocaleRTL(context)) {
            return ViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.poster_layout_rtl, parent, false)
            )
        }

        return ViewHolder(
            LayoutInflater.from(context).inflate(R.layout.poster, parent, false)
        )
    }

    /**
     * The branches below set visibility explicitly both ways because a recycled holder may arrive
     * already hidden by the empty-row branch.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        try {

            // rows without series are hidden
            if (categoriesList[position].seriesList.size > 0) {
                holder.rootContainer.visibility = View.VISIBLE
                holder.categoryName.visibility = View.VISIBLE
                holder.mainRecyclerView.visibility = View.VISIBLE
                if (Common.isSelectedLocaleRTL(context)) {
                    // The favorites row ("-1") counts the series actually loaded, while other rows
                    // show liveStreamCounter, or 0 when it is null. For example, a favorites row
                    // with 3 series shows 3, and a category with counter 120 but 20 loaded series
                    // shows 120.
                    val count: Int = if (categoriesList[position].liveStreamCategoryID == "-1")
                        categoriesList[position].seriesList.size
                    else categoriesList[position].liveStreamCounter ?: 0
                    // The RTL string takes the count before the name, while the LTR string below
                    // takes the name before the count.
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count_rtl, count.toString(),
                        categoriesList[position].liveStreamCategoryName
                    )

                } else {
                    val count: Int = if (categoriesList[position].liveStreamCategoryID == "-1")
                        categoriesList[position].seriesList.size
                    else categoriesList[position].liveStreamCounter ?: 0
                    holder.categoryName.text = context.getString(
                        R.string.vod_title_count,
                        categoriesList[position].liveStreamCategoryName,
                        count.toString()
                    )

                }
                // A new strategy is set on every bind. It asks for half the row's width of extra
                // layout at the start and none at the end, so a 1920 px row lays out 960 px beyond
                // its start edge.
                holder.mainRecyclerView.setExtraLayoutSpaceStrategy(object :
                    ExtraLayoutSpaceStrategy {
                    override fun calculateStartExtraLayoutSpace(state: RecyclerView.State): Int {
                        return holder.mainRecyclerView.width / 2
                    }

                    override fun calculateEndExtraLayoutSpace(state: RecyclerView.State): Int {
                        return 0
                    }
                })

                // A fresh poster adapter is built on every bind. Its title always uses
                // liveStreamCounter, so a row named "Drama" with a null counter gets "Drama (0)",
                // even on the favorites row whose header shows the loaded size. If
                // currentIndexPosition is null, the !! throws, and the outer catch leaves this row
                // with its header set but no poster adapter.
                val posterAdapter = SeriesPosterAdapter(
                    context, categoriesList[position].seriesList,
                    posterBGColorPalleteView,
                    categoriesList[position].currentIndexPosition!!, lifecycleScope,
                    firebaseDBReference, rootNode,
                    (categoriesList[position].liveStreamCategoryName + " (" + (categoriesList[position].liveStreamCounter ?: 0) + ")")
                )

                // The offset of 35 goes through Common.convertDpToPixel before use. The 0.45f
                // fraction places focused posters just before the row's middle.
                val alignment = ParentAlignment(
                    ParentAlignment.Edge.MIN,
                    Common.convertDpToPixel(35, context),
                    0.45f,
                    true,
                    false
                )
                holder.mainRecyclerView.setParentAlignment(alignment, true)
                val linearInterpolator =
                    LinearInterpolator()

                // Every smooth scroll takes a fixed 200 ms at linear speed, however far it moves.
                holder.mainRecyclerView.setSmoothScrollBehavior(object :
                    DpadRecyclerView.SmoothScrollBehavior {
                    override fun configSmoothScrollByDuration(dx: Int, dy: Int): Int {
                        return 200
                    }

                    override fun configSmoothScrollByInterpolator(dx: Int, dy: Int): Interpolator? {
                        return linearInterpolator
                    }
                })
                // Both flags false keep D-pad focus from leaving the row past its first or last
                // poster.
                holder.mainRecyclerView.setFocusOutAllowed(false, false)
                holder.mainRecyclerView.adapter = posterAdapter
            } else {
                // All three views are set to GONE so a category with no series takes up no space
                // in the list.
                holder.rootContainer.visibility = View.GONE
                holder.categoryName.visibility = View.GONE
                holder.mainRecyclerView.visibility = View.GONE
            }
        } catch (e: Exception) {
        }
    }

    override fun getItemCount(): Int {
        return categoriesList.size
    }

    /**
     * The old size is read before addAll, so the inserted range starts at the old end. For
     * example, 10 rows plus 5 new rows gives notifyItemRangeInserted(10, 5). The loader is hidden
     * only when the context is a DashboardTVActivity.
     */
    fun addMoreData(newSeriesList: ArrayList<SeriesModelClass>) {
        try {

            val previousSize = categoriesList.size
            categoriesList.addAll(newSeriesList)
            notifyItemRangeInserted(
                previousSize,
                newSeriesList.size
            )

            if (context is DashboardTVActivity) {
                context.hideLoader()
            }
        } catch (e: Exception) {
        }

    }

    /**
     * Nothing happens on an empty list. Otherwise, if row 0 is not the "-1" favorites row, the
     * given model is inserted at index 0; if it is, that row's name, ID and series list are
     * overwritten in place. Row 0 must have a non-null ID, because the !! check sits outside any
     * try.
     */
    fun addFavoritesInAdapter(
        favoriteSeriesModelClass: SeriesModelClass,
        totalRowItems: Int,
        source: String?,
        extra: String?,
        id: String?
    ) {
        if (categoriesList.size > 0) {
            if (categoriesList[0].liveStreamCategoryID!! != "-1") {
                try {
                    // everything is new if we come here

                    categoriesList.add(0, favoriteSeriesModelClass)
                    // Inserting at 0 shifts every existing row down by one, which
                    // notifyItemInserted(0) reports in a single call.
                    notifyItemInserted(0)

                    // A total of 1 is the only branch that checks the context type.
                    if (totalRowItems == 1) {
                        // Only this branch checks the context type before calling. The branches
                        // below cast directly, so with another context type the cast throws and
                        // the surrounding catch drops the rest of the refresh.
                        if (context is DashboardTVActivity) {
                            // we are in dashboard activity

                            context.favoriteRowInsertedSeriesFirstTime(
                                source
                            )

                            context.notifyTopPicksAdapter(id.toString())

                            context.notifySeriesContinueWatchingAdapterFavorites(
                                id
                            )
                        }
                    }
                    else {
                        // The source string picks which activity callbacks run. "top_picks",
                        // "updateFromfirebase" and "resumed" each have their own sequence, and any
                        // other value only refreshes top picks and continue-watching for the given
                        // id.
                        if (source == "top_picks") {
                            (context as DashboardTVActivity).favoriteRowInsertedSeriesFirstTime(
                                source
                            )
                            (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(
                                id
                            )
                        } else if (source == "updateFromfirebase") {
                            // update all other subcategories

                            if (totalRowItems < 2) {
                                // notify the top picks for any updates

                                val favoriteSeriesIDs = ArrayList<String>()
                                try {
                                    // Collects the IDs of the favorite series, skipping null
                                    // models and models without a seriesID, so top picks can be
                                    // refreshed against the whole favorites set.
                                    if (!favoriteSeriesModelClass.seriesList.isNullOrEmpty()) {
                                        for (model in favoriteSeriesModelClass.seriesList) {
                                            if (model != null && model.seriesID != null) {
                                                favoriteSeriesIDs.add(model.seriesID.toString())
                                            }
                                        }
                                    }
                                } catch (ignored: Exception) {
                                }
                                (context as DashboardTVActivity).notifyTopPicksAdapterAfterResume(
                                    favoriteSeriesIDs
                                )

                                (context as DashboardTVActivity).favoriteRowInsertedSeriesFirstTime(
                                    source
                                )
                                (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(
                                    id
                                )

                                try {

                                    // The shared AppConst.seriesStreamIDsToNotify list is copied
                                    // first, so the activity receives a separate list rather than
                                    // the shared one.
                                    if (AppConst.seriesStreamIDsToNotify.isNotEmpty()) {
                                        val idsToNotifyTemp: ArrayList<String> = ArrayList()

                                        idsToNotifyTemp.addAll(AppConst.seriesStreamIDsToNotify)
                                        (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(
                                            idsToNotifyTemp
                                        )
                                    }
                                } catch (ignored: Exception) {
                                }

                            } else {
                                (context as DashboardTVActivity).notifyTopPicksAdapter()
                                (context as DashboardTVActivity).notifySeriesContinueWatchingAdapter()

                                // Same copy-then-notify step as above, reached when totalRowItems
                                // is 2 or more; the top picks and continue-watching refreshes here
                                // take no id.
                                try {

                                    // The same copy-then-notify step as in the branch above.
                                    if (AppConst.seriesStreamIDsToNotify.isNotEmpty()) {
                                        val idsToNotifyTemp: ArrayList<String> = ArrayList()

                                        idsToNotifyTemp.addAll(AppConst.seriesStreamIDsToNotify)
                                        (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(
                                            idsToNotifyTemp
                                        )
                                    }
                                } catch (e: Exception) {
                                }
                            }

                        } else if (source == "resumed") {
                            (context as DashboardTVActivity).notifyTopPicksAdapter(id.toString())
                            (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(
                                id
                            )
                            (context as DashboardTVActivity).favoriteRowInsertedSeriesFirstTime(
                                source
                            )
                        } else {
                            (context as DashboardTVActivity).notifyTopPicksAdapter(id.toString())
                            (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(
                                id
                            )

                        }
                    }
                } catch (ignored: Exception) {
                }
            } else {
                // update the favorites in the first index

                categoriesList[0].liveStreamCategoryName =
                    favoriteSeriesModelClass.liveStreamCategoryName
                // Because the favorites row stays at position 0, a change notification is enough.
                // The rebind then builds a new poster adapter over the replaced series list.
                categoriesList[0].liveStreamCategoryID = favoriteSeriesModelClass.liveStreamCategoryID
                categoriesList[0].seriesList = favoriteSeriesModelClass.seriesList
                notifyItemChanged(0)
                // Only an exact empty string or "updateFromfirebase" triggers a refresh here; a
                // null source or any other value updates the row and notifies nothing else.
                if (source == "") {
                    (context as DashboardTVActivity).notifyTopPicksAdapter(id.toString())
                    (context as DashboardTVActivity).notifySeriesContinueWatchingAdapterFavorites(
                        id
                    )
                } else if (source == "updateFromfirebase") {

                    // update all other subcategories
                    try {
                        if (context is DashboardTVActivity) {
                            // Here id is passed as given, while the other branches pass
                            // id.toString(), which turns a null id into the text "null".
                            context.notifyTopPicksAdapter(id)
                            context.notifySeriesContinueWatchingAdapterFavorites(
                                id
                            )
                        }

                        try {
                            // The same snapshot of AppConst.seriesStreamIDsToNotify as in the
                            // insert path is handed to the activity when it is non-empty.
                            if (AppConst.seriesStreamIDsToNotify.isNotEmpty()) {
                                val idsToNotifyTemp: ArrayList<String> = ArrayList()
                                idsToNotifyTemp.addAll(AppConst.seriesStreamIDsToNotify)
                                (context as DashboardTVActivity).notifySubAdapterWithStreamIDAfterResumeSeries(
                                    idsToNotifyTemp
                                )
                            }
                        } catch (ignored: Exception) {

                        }
                    } catch (ignored: Exception) {
                    }
                }
            }
        }
    }

    /**
     * A linear scan that refreshes only the first row with a matching category ID; if no row
     * matches, nothing is notified.
     */
    fun notifyRowWithCategoryID(categoryID: String) {
        val categoriesCount = categoriesList.size
        for (i in 0 until categoriesCount) {
            if (categoriesList[i].liveStreamCategoryID == categoryID) {
                notifyItemChanged(i)
                break
            }
        }
    }

    /**
     * Nothing is removed unless row 0 has ID "-1". The position argument does not select what is
     * removed and is only forwarded to the activity when totalRowItems is 1.
     */
    fun removeFavoritesRowFromAdapter(totalRowItems: Int, source: String?, position: Int) {
        if (categoriesList.size > 0) {
            // Only a "-1" row at index 0 is removed. The position argument is not used for removal
            // and is only forwarded to the activity when the total is 1.
            if (categoriesList[0].liveStreamCategoryID == "-1") {
                categoriesList.removeAt(0)
                // Removing index 0 shifts every remaining row up by one, matching the shift done
                // by the insert in addFavoritesInAdapter.
                notifyItemRemoved(0)
                if (totalRowItems == 1) {
                    (context as DashboardTVActivity).favoriteRowRemovedSeries(position)
                }
            }
        }
    }


}
