/*
 * Checks the TV dashboard on the sample provider. It covers the category rows and their counts,
 * the top picks and continue-watching rows, poster selection and focus colouring, and the
 * favourites row that appears, grows and goes away as posters are long-pressed and confirmed.
 * Posters are found by their title text anywhere in the visible view tree, so one title can match
 * several rows. Every check reads shown texts, not adapter data.
 */
package com.ralvaro.smartersvip

import android.app.AlertDialog
import android.graphics.drawable.ColorDrawable
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvaro.smartersvip.activity.DashboardTVActivity
import com.ralvaro.smartersvip.utils.AppConst
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class DashboardTVActivityTest : AppTest() {

    /**
     * The loader turning GONE is taken as the sign that all rows are bound.
     */
    private fun openDashboard(): DashboardTVActivity {
        loadSampleProvider()
        val dashboard = start(DashboardTVActivity::class.java)
        waitUntil { dashboard.findViewById<View>(R.id.loader).visibility == View.GONE }
        return dashboard
    }

    private fun DashboardTVActivity.shown(id: Int) = shownTexts(findViewById(id))

    /**
     * Collects the parent of every visible poster_title TextView with exactly this text; hidden
     * groups are not searched, so posters in a gone row never count.
     */
    private fun posters(view: View, title: String): List<View> = when {
        view.id == R.id.poster_title && (view as TextView).text == title -> listOf(view.parent as View)
        view is ViewGroup && view.visibility == View.VISIBLE -> (0 until view.childCount).flatMap { posters(view.getChildAt(it), title) }
        else -> emptyList()
    }

    /**
     * One Boolean per visible poster of the title, in layout order, telling whether its favourite
     * mark shows; a favourite movie shown in three rows gives [true, true, true].
     */
    private fun DashboardTVActivity.marks(title: String) =
        posters(window.decorView, title).map { it.findViewById<View>(R.id.poster_favourite).visibility == View.VISIBLE }

    /**
     * Long-presses the first match inside the given list and returns the newest AlertDialog, the
     * confirmation the dashboard is expected to show.
     */
    private fun DashboardTVActivity.longPress(listId: Int, title: String): AlertDialog {
        posters(findViewById(listId), title).first().performLongClick()
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun DashboardTVActivity.toggleFavourite(listId: Int, title: String) {
        longPress(listId, title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A condition that is already true just idles the main looper once, so the confirmed
        // change is bound before any assertion.
        waitUntil { true }
    }

    @Test
    fun categoryRowsShowTheirCountsAndHideEmptyCategoriesAndTheLoader() {
        val dashboard = openDashboard()
        // shownTexts skips hidden views, so empty categories and the loader add nothing; each
        // title is followed by that many posters.
        assertEquals(listOf("Drama (3)", "The Long Road", "Quiet Harbour", "Last Letter"), dashboard.shown(R.id.movie_categories))
        assertEquals(listOf("Crime (2)", "Night Shift", "Cold Case Files"), dashboard.shown(R.id.series_categories))
    }

    @Test
    @Config(qualifiers = "ar")
    fun rightToLeftTitlesPutTheCountFirst() {
        // In the Arabic locale the layout is right-to-left, and the count comes before the name.
        assertEquals("(3) Drama", openDashboard().shown(R.id.movie_categories)[0])
    }

    @Test
    fun topPicksAndContinueWatchingRows() {
        val dashboard = openDashboard()
        assertEquals(listOf("Quiet Harbour", "Last Letter", "The Long Road"), dashboard.shown(R.id.top_picks))
        assertEquals(listOf("Quiet Harbour"), dashboard.shown(R.id.continue_watching_movies))
        assertEquals(listOf("Night Shift"), dashboard.shown(R.id.continue_watching_series))
    }

    @Test
    fun postersMarkTheSelectedOneAndTintTheBackgroundOnFocus() {
        val dashboard = openDashboard()
        val drama = posters(dashboard.findViewById(R.id.movie_categories), "Quiet Harbour")[0].parent as ViewGroup
        // At start only the first poster of the row is selected.
        assertEquals(listOf(true, false, false), (0 until 3).map { drama.getChildAt(it).isSelected })
        val background = dashboard.findViewById<View>(R.id.poster_bg_color_pallete)
        posters(dashboard.findViewById(R.id.series_categories), "Night Shift")[0].requestFocus()
        // The shared background takes the series colour when a series poster gains focus and the
        // movie colour when a movie poster does.
        assertEquals(dashboard.getColor(R.color.series_poster), (background.background as ColorDrawable).color)
        drama.getChildAt(1).requestFocus()
        assertEquals(dashboard.getColor(R.color.movie_poster), (background.background as ColorDrawable).color)
    }

    @Test
    fun movieFavouritesRowIsInsertedUpdatedAndRemovedWithEveryPosterMarked() {
        val dashboard = openDashboard()
        val scroll = dashboard.findViewById<ScrollView>(R.id.dashboard_scroll)
        val dialog = dashboard.longPress(R.id.movie_categories, "Quiet Harbour")
        assertEquals("Add to favourites?", shadowOf(dialog).message)
        assertEquals("Drama (3)", shadowOf(dialog).title)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { true }
        assertEquals(listOf("Favourites (1)", "Quiet Harbour", "Drama (3)"), dashboard.shown(R.id.movie_categories).take(3))
        // Four marks: the new favourites row, Drama, top picks and continue watching all show
        // Quiet Harbour.
        assertEquals(listOf(true, true, true, true), dashboard.marks("Quiet Harbour"))
        assertTrue(scroll.scrollY > 0)

        dashboard.toggleFavourite(R.id.top_picks, "Last Letter")
        assertEquals(listOf("Favourites (2)", "Quiet Harbour", "Last Letter"), dashboard.shown(R.id.movie_categories).take(3))
        // Last Letter shows three marks (favourites, Drama, top picks), because it is not in
        // continue watching.
        assertEquals(listOf(true, true, true), dashboard.marks("Last Letter"))
        // The test expects every pending movie ID to be drained once the rows have refreshed.
        assertTrue(AppConst.moviesStreamIDsToNotify.isEmpty())

        dashboard.toggleFavourite(R.id.movie_categories, "Quiet Harbour")
        // Resetting to the top makes the final scrollY check depend only on removing the last
        // favourite.
        scroll.scrollTo(0, 0)
        dashboard.toggleFavourite(R.id.movie_categories, "Last Letter")
        assertEquals("Drama (3)", dashboard.shown(R.id.movie_categories)[0])
        assertFalse(dashboard.marks("Quiet Harbour").any { it } || dashboard.marks("Last Letter").any { it })
        assertTrue(scroll.scrollY > 0)
    }

    @Test
    fun seriesFavouritesRowIsInsertedAndRemoved() {
        val dashboard = openDashboard()
        dashboard.toggleFavourite(R.id.series_categories, "Night Shift")
        assertEquals(listOf("Favourites (1)", "Night Shift", "Crime (2)"), dashboard.shown(R.id.series_categories).take(3))
        assertEquals(listOf(true, true, true), dashboard.marks("Night Shift"))
        // Removing from the continue-watching row unmarks it everywhere; the two posters left, in
        // Crime and continue watching, both show no mark.
        dashboard.toggleFavourite(R.id.continue_watching_series, "Night Shift")
        assertEquals("Crime (2)", dashboard.shown(R.id.series_categories)[0])
        assertEquals(listOf(false, false), dashboard.marks("Night Shift"))
    }

    @Test
    fun noOrBackOnTheConfirmationChangesNothing() {
        val dashboard = openDashboard()
        val dialog = dashboard.longPress(R.id.movie_categories, "Quiet Harbour")
        // Back is sent as a full down/up pair, and the dialog must stay open; only the No button
        // dismisses it.
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        dialog.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        waitUntil { true }
        assertFalse(dialog.isShowing)
        assertEquals("Drama (3)", dashboard.shown(R.id.movie_categories)[0])
        assertFalse(dashboard.marks("Quiet Harbour").any { it })
    }

    @Test
    fun aRecycledHolderOfAnEmptyRowShowsAMovieCategoryAgain() {
        val rows = openDashboard().findViewById<RecyclerView>(R.id.movie_categories)
        val adapter = rows.adapter!!
        // Binds position 1, an empty row the adapter hides, then reuses the same holder for
        // position 0 to show that binding makes it visible again.
        val holder = adapter.createViewHolder(rows, 0)
        adapter.bindViewHolder(holder, 1)
        assertEquals(View.GONE, holder.itemView.visibility)
        adapter.bindViewHolder(holder, 0)
        assertEquals(View.VISIBLE, holder.itemView.visibility)
        assertEquals("Drama (3)", holder.itemView.findViewById<TextView>(R.id.category_name).text)
    }
}
