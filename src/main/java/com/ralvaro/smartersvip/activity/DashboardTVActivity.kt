/*
 * Reads every movie and series category, the newest movies and the watched movies and series from
 * the local database on the IO dispatcher, then fills the poster rows and category rows on the
 * main thread. Two Firebase listeners then follow the favourites nodes. On each change they
 * rewrite favouriteIDs, which the poster adapters read to draw their marks, and then either pass a
 * rebuilt favourites row to the category adapter or ask it to remove that row. The notify methods
 * rebind single posters or whole category rows for changed IDs. Pending IDs in AppConst are
 * cleared once their rows are refreshed, and onDestroy detaches each registered listener.
 */
package com.ralvaro.smartersvip.activity

import android.os.Bundle
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.ScrollView
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.adapter.MovieCategoriesAdapter
import com.ralvaro.smartersvip.adapter.MoviePosterAdapter
import com.ralvaro.smartersvip.adapter.PosterAdapter
import com.ralvaro.smartersvip.adapter.SeriesCategoriesAdapter
import com.ralvaro.smartersvip.adapter.SeriesPosterAdapter
import com.ralvaro.smartersvip.model.LiveStreamCategoryIdDBModel
import com.ralvaro.smartersvip.model.LiveStreamsDBModel
import com.ralvaro.smartersvip.model.MoviesModelClass
import com.ralvaro.smartersvip.model.SeriesDBModel
import com.ralvaro.smartersvip.model.SeriesModelClass
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common
import com.rubensousa.dpadrecyclerview.DpadRecyclerView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The launcher: top picks, continue watching, and the movie and series category rows with their
 * favourites rows, which follow the favourites kept in Firebase.
 */
class DashboardTVActivity : BaseActivity() {
    /**
     * Child paths under the database root. Each poster adapter, category adapter and favourites
     * listener of a kind gets the same one, so marks and writes agree.
     */
    companion object {
        const val MOVIES_NODE = "favourites/movies"
        const val SERIES_NODE = "favourites/series"
    }

    // The favourite IDs under each root node, as Firebase last reported them.
    val favouriteIDs = HashMap<String, Set<String>>()
    /**
     * These lists are handed to the category adapters; notifySubAdapterWithStreamIDAfterResume*
     * search them for rows that hold a changed ID.
     */
    private val movieCategories = ArrayList<MoviesModelClass>()
    private val seriesCategories = ArrayList<SeriesModelClass>()
    private val firebaseDBReference = FirebaseDatabase.getInstance().reference
    /**
     * Each listener is kept with its node, so onDestroy can detach it from the same child it was
     * added to.
     */
    private val favouritesListeners = ArrayList<Pair<String, ValueEventListener>>()
    private lateinit var loader: View
    private lateinit var posterBGColorPalleteView: View
    private lateinit var topPicks: DpadRecyclerView
    private lateinit var continueWatchingMovies: DpadRecyclerView
    private lateinit var continueWatchingSeries: DpadRecyclerView
    private lateinit var dashboardScroll: ScrollView
    private lateinit var movieRows: DpadRecyclerView
    private lateinit var seriesRows: DpadRecyclerView
    private lateinit var moviesAdapter: MovieCategoriesAdapter
    private lateinit var seriesAdapter: SeriesCategoriesAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard_tv)
        loader = findViewById(R.id.loader)
        posterBGColorPalleteView = findViewById(R.id.poster_bg_color_pallete)
        topPicks = findViewById(R.id.top_picks)
        continueWatchingMovies = findViewById(R.id.continue_watching_movies)
        continueWatchingSeries = findViewById(R.id.continue_watching_series)
        dashboardScroll = findViewById(R.id.dashboard_scroll)
        movieRows = findViewById(R.id.movie_categories)
        seriesRows = findViewById(R.id.series_categories)
        // The adapters start from the still-empty lists and receive the categories later through
        // addMoreData, once loadDashboard has read them.
        moviesAdapter = MovieCategoriesAdapter(
            this, movieCategories, posterBGColorPalleteView, lifecycleScope, firebaseDBReference, MOVIES_NODE
        )
        movieRows.adapter = moviesAdapter
        seriesAdapter = SeriesCategoriesAdapter(
            this, seriesCategories, posterBGColorPalleteView, lifecycleScope, firebaseDBReference, SERIES_NODE
        )
        seriesRows.adapter = seriesAdapter
        seriesRows.setSmoothScrollBehavior(SeriesSmoothScrollConfig(LinearInterpolator()))
        seriesRows.addOnLayoutCompletedListener(SeriesLayoutCompletedListener())
        // Runs after both adapters are set, because the load and the favourites callbacks use
        // them.
        loadDashboard()
    }

    override fun onDestroy() {
        // Without this the listeners would keep firing into a destroyed activity.
        favouritesListeners.forEach { (node, listener) -> firebaseDBReference.child(node).removeEventListener(listener) }
        super.onDestroy()
    }

    private fun loadDashboard() {
        // With no handler nothing is loaded and every row stays empty.
        val db = Common.liveStreamDBHandler ?: return
        lifecycleScope.launch {
            val movies = ArrayList<MoviesModelClass>()
            val series = ArrayList<SeriesModelClass>()
            // All database reads happen inside this block off the main thread; the views are
            // touched only after it returns.
            val (latestMovies, watchedMovies, watchedSeries) = withContext(Dispatchers.IO) {
                db.getCategories("movie").mapTo(movies) {
                    MoviesModelClass().apply {
                        setCategory(this, it.liveStreamCategoryID, it.liveStreamCategoryName, it.liveStreamCounter)
                        currentIndexPosition = 0
                        // A null category ID is queried as the empty string, which matches only
                        // streams stored with that ID.
                        moviesList = db.getStreamsInCategory("movie", it.liveStreamCategoryID.orEmpty())
                    }
                }
                db.getCategories("series").mapTo(series) {
                    SeriesModelClass().apply {
                        setCategory(this, it.liveStreamCategoryID, it.liveStreamCategoryName, it.liveStreamCounter)
                        currentIndexPosition = 0
                        seriesList = toSeries(db.getStreamsInCategory("series", it.liveStreamCategoryID.orEmpty()))
                    }
                }
                // Top picks are the 10 streams with the largest added value. Watched lists hold
                // only streams with watched > 0, most recent first.
                Triple(db.getLatestStreams("movie", 10), db.getWatchedStreams("movie"), toSeries(db.getWatchedStreams("series")))
            }
            showPosterRow(topPicks, MoviePosterAdapter(
                this@DashboardTVActivity, latestMovies, posterBGColorPalleteView, 0, lifecycleScope,
                firebaseDBReference, MOVIES_NODE, getString(R.string.top_picks)
            ))
            showPosterRow(continueWatchingMovies, MoviePosterAdapter(
                this@DashboardTVActivity, watchedMovies, posterBGColorPalleteView, 0, lifecycleScope,
                firebaseDBReference, MOVIES_NODE, getString(R.string.continue_watching)
            ))
            showPosterRow(continueWatchingSeries, SeriesPosterAdapter(
                this@DashboardTVActivity, watchedSeries, posterBGColorPalleteView, 0, lifecycleScope,
                firebaseDBReference, SERIES_NODE, getString(R.string.continue_watching)
            ))
            moviesAdapter.addMoreData(movies)
            seriesAdapter.addMoreData(series)
            // The listeners are registered after the rows are filled. Firebase calls a new value
            // listener once at once with the current data, so that first call already finds
            // populated adapters.
            listenToFavourites(MOVIES_NODE) { ids, changedId ->
                if (ids.isEmpty()) {
                    // The last favourite is gone. The row is removed, and the changed ID is
                    // rebound in top picks and continue watching so its mark disappears.
                    moviesAdapter.removeFavoritesRowFromAdapter(1, "updateFromfirebase", 0)
                    notifyTopPicksAdapter(changedId)
                    notifyMoviesContinueWatchingAdapterFavorites(changedId)
                    // Adding goes through the adapter, which refreshes these rows itself.
                    if (AppConst.moviesStreamIDsToNotify.isNotEmpty()) {
                        // A copy is passed because the callee removes these IDs from the very set
                        // it would otherwise be reading.
                        notifySubAdapterWithStreamIDAfterResumeMovies(ArrayList(AppConst.moviesStreamIDsToNotify))
                    }
                } else {
                    // The favourites row is rebuilt from all current IDs on each change, with
                    // category ID "-1" and its count set to the number of IDs. For example, after
                    // adding b to [a], the IDs are [a, b], changedId is "b" and the count is 2.
                    val row = MoviesModelClass().apply {
                        setCategory(this, "-1", getString(R.string.favourites), ids.size)
                        currentIndexPosition = 0
                        moviesList = db.getStreamsByIds("movie", ids)
                    }
                    moviesAdapter.addFavoritesInAdapter(row, ids.size, "updateFromfirebase", changedId, changedId)
                }
            }
            listenToFavourites(SERIES_NODE) { ids, changedId ->
                if (ids.isEmpty()) {
                    seriesAdapter.removeFavoritesRowFromAdapter(1, "updateFromfirebase", 0)
                    notifySeriesContinueWatchingAdapterFavorites(changedId)
                    // Adding goes through the adapter, which refreshes these rows itself.
                    if (AppConst.seriesStreamIDsToNotify.isNotEmpty()) {
                        notifySubAdapterWithStreamIDAfterResumeSeries(ArrayList(AppConst.seriesStreamIDsToNotify))
                    }
                } else {
                    val row = SeriesModelClass().apply {
                        setCategory(this, "-1", getString(R.string.favourites), ids.size)
                        currentIndexPosition = 0
                        seriesList = toSeries(db.getStreamsByIds("series", ids))
                    }
                    seriesAdapter.addFavoritesInAdapter(row, ids.size, "updateFromfirebase", changedId, changedId)
                }
            }
        }
    }

    /**
     * MoviesModelClass and SeriesModelClass are passed here as LiveStreamCategoryIdDBModel, so one
     * helper fills the category fields of both.
     */
    private fun setCategory(row: LiveStreamCategoryIdDBModel, id: String?, name: String?, counter: Int?) {
        row.liveStreamCategoryID = id
        row.liveStreamCategoryName = name
        row.liveStreamCounter = counter
    }

    /**
     * Only the stream ID (as seriesID) and the name are carried over; a series poster needs
     * nothing more.
     */
    private fun toSeries(streams: List<LiveStreamsDBModel>) = streams.mapTo(ArrayList()) {
        SeriesDBModel().apply {
            seriesID = it.streamId
            name = it.name
        }
    }

    /**
     * A row with no items is hidden, so for example a user who has watched no series sees no
     * continue-watching series row.
     */
    private fun showPosterRow(row: DpadRecyclerView, adapter: PosterAdapter<*>) {
        row.adapter = adapter
        row.visibility = if (adapter.itemCount > 0) View.VISIBLE else View.GONE
    }

    /**
     * Calls onChange with the favourite IDs under rootNode, and the one ID that was added or
     * removed, at once and after each change.
     */
    private fun listenToFavourites(rootNode: String, onChange: (ArrayList<String>, String?) -> Unit) {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only the child keys count as favourite IDs; their values are ignored.
                val ids = snapshot.children.mapNotNullTo(ArrayList()) { it.key }
                val previous = favouriteIDs[rootNode].orEmpty()
                // The new set is stored before onChange, so any poster rebound during the callback
                // reads the updated marks.
                favouriteIDs[rootNode] = ids.toSet()
                // The changed ID is the first added ID, else the first removed one. From {a, b} to
                // [a, b, c] it is "c"; to [a] it is "b". On the first call the previous set is
                // empty, so it is the first ID, or null when there are none.
                onChange(ids, (ids - previous).firstOrNull() ?: (previous - ids.toSet()).firstOrNull())
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // The listener is recorded before it is attached, so onDestroy can always find it.
        favouritesListeners.add(rootNode to listener)
        firebaseDBReference.child(rootNode).addValueEventListener(listener)
    }

    fun hideLoader() {
        loader.visibility = View.GONE
    }

    // The dashboard scrolls to the top of the movie or series rows, where the favourites row is.
    fun favoriteRowInsertedMoviesFirstTime(emitItem: String?) = dashboardScroll.scrollTo(0, movieRows.top)

    fun favoriteRowInsertedSeriesFirstTime(source: String?) = dashboardScroll.scrollTo(0, seriesRows.top)

    fun favoriteRowRemovedMovies(removedItemPos: Int) = dashboardScroll.scrollTo(0, movieRows.top)

    fun favoriteRowRemovedSeries(position: Int) = dashboardScroll.scrollTo(0, seriesRows.top)

    /**
     * A null ID rebinds the whole row. Before loadDashboard has set an adapter, the safe cast
     * makes this do nothing.
     */
    fun notifyTopPicksAdapter(streamID: String? = null) {
        (topPicks.adapter as? PosterAdapter<*>)?.notifyItemWithID(streamID)
    }

    /**
     * Each ID is rebound on its own, so every poster that matches any of them is refreshed.
     */
    fun notifyTopPicksAdapterAfterResume(streamIDs: ArrayList<String>) = streamIDs.forEach { notifyTopPicksAdapter(it) }

    fun notifyMoviesContinueWatchingAdapterFavorites(streamID: String?) {
        (continueWatchingMovies.adapter as? PosterAdapter<*>)?.notifyItemWithID(streamID)
    }

    fun notifySeriesContinueWatchingAdapterFavorites(seriesID: String?) {
        (continueWatchingSeries.adapter as? PosterAdapter<*>)?.notifyItemWithID(seriesID)
    }

    /**
     * Passing null rebinds every poster in the row.
     */
    fun notifyMoviesContinueWatchingAdapter() = notifyMoviesContinueWatchingAdapterFavorites(null)

    fun notifySeriesContinueWatchingAdapter() = notifySeriesContinueWatchingAdapterFavorites(null)

    /**
     * Refreshes each movie category row that holds one of these IDs; they are then no longer pending.
     */
    fun notifySubAdapterWithStreamIDAfterResumeMovies(streamIDs: ArrayList<String>) {
        // A category is refreshed once, however many of the IDs it holds.
        movieCategories.filter { row -> row.moviesList.any { it.streamId in streamIDs } }
            .forEach { moviesAdapter.notifyRowWithCategoryID(it.liveStreamCategoryID.orEmpty()) }
        AppConst.moviesStreamIDsToNotify.removeAll(streamIDs.toSet())
    }

    fun notifySubAdapterWithStreamIDAfterResumeSeries(seriesIDs: ArrayList<String>) {
        // Series rows are matched on seriesID, which toSeries filled from the stream ID.
        seriesCategories.filter { row -> row.seriesList.any { it.seriesID in seriesIDs } }
            .forEach { seriesAdapter.notifyRowWithCategoryID(it.liveStreamCategoryID.orEmpty()) }
        AppConst.seriesStreamIDsToNotify.removeAll(seriesIDs.toSet())
    }
}
