/*
 * Drives the TV guide on the sample provider and checks what it shows and how it answers keys. It
 * covers the category picker, day and time-of-day filters, options sidebar, jump to live, playback
 * and full screen, the loader, and live favourites mirrored into the in-memory Firebase. Each grid
 * row is read as one text: the channel name, then each programme as start time and title,
 * separated by three spaces. Rows are read only once the loader hides, since the guide reloads in
 * the background.
 */
package com.ralvaro.smartersvip

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.ralvaro.smartersvip.activity.TVGuideActivity
import com.ralvaro.smartersvip.fragment.EpgFragment
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.util.Calendar

@RunWith(RobolectricTestRunner::class)
class TVGuideActivityTest : AppTest() {

    /**
     * Without the sample, Common holds no database handler; the guide is then expected to show All
     * with no rows.
     */
    private fun openGuide(sample: Boolean = true): TVGuideActivity {
        if (sample) loadSampleProvider()
        val app = RuntimeEnvironment.getApplication()
        val guide = start(TVGuideActivity::class.java, Intent(app, TVGuideActivity::class.java))
        waitUntil { guide.epg()?.view != null && !guide.checkLoaderisVisible() }
        return guide
    }

    private fun TVGuideActivity.epg() = supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment?

    private fun TVGuideActivity.rows(): List<TextView> {
        // Waiting first keeps rows from being read in the middle of a reload.
        waitUntil { !checkLoaderisVisible() }
        val grid = epg()!!.programGuideGrid
        return (0 until grid.childCount).map { grid.getChildAt(it) as TextView }
    }

    private fun TVGuideActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun TVGuideActivity.focused() = window.decorView.findFocus()

    // Robolectric's activity reports as current focus what the test sets: the focused view here.
    private fun TVGuideActivity.key(keyCode: Int): Boolean {
        shadowOf(this).setCurrentFocus(focused())
        // Calling onKeyDown directly returns the activity's own answer of whether it handled the
        // key.
        return onKeyDown(keyCode, KeyEvent(KeyEvent.ACTION_DOWN, keyCode))
    }

    private fun chooseInDialog(index: Int) {
        // Clicks item index in the latest dialog's list, then idles the looper so the work posted
        // by that selection runs.
        ShadowAlertDialog.getLatestAlertDialog().listView.let { it.performItemClick(it, index, index.toLong()) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun opensFirstRealCategoryWithItsChannelsAndProgrammes() {
        val guide = openGuide()
        assertEquals(
            listOf("0 All 3", "-1 Favourites 0", "10 News 2", "11 Sports 1"),
            guide.liveListDetailAvailable!!.map { "${it.liveStreamCategoryID} ${it.liveStreamCategoryName} ${it.liveStreamCounter}" }
        )
        assertEquals("News", guide.text(R.id.epg_category))
        val rows = guide.rows().map { it.text.toString() }
        assertEquals(2, rows.size)
        // The sample day runs in 3-hour slots from 00:00: Headlines 1 at 00:00, Headlines 2 at
        // 03:00.
        assertTrue(rows[0], rows[0].startsWith("World News   00:00 Headlines 1   03:00 Headlines 2"))
        assertTrue(rows[1], rows[1].startsWith("City News   00:00 Local Report 1"))
    }

    @Test
    fun emptyDatabaseOpensAllWithAnEmptyGrid() {
        val guide = openGuide(sample = false)
        assertEquals("All", guide.text(R.id.epg_category))
        assertEquals(0, guide.rows().size)
    }

    @Test
    fun m3uAppTypeLoadsNoGuideAndBackFinishes() {
        // With the M3U app type saved before start, the guide adds no EPG fragment, and back
        // finishes at once.
        RuntimeEnvironment.getApplication().getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, Context.MODE_PRIVATE)
            .edit().putString(AppConst.LOGIN_PREF_APP_TYPE, AppConst.TYPE_M3U).commit()
        loadSampleProvider()
        val guide = start(TVGuideActivity::class.java)
        waitUntil { guide.liveListDetailAvailable != null }
        assertNull(guide.epg())
        guide.key(KeyEvent.KEYCODE_BACK)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun categoryPickerReloadsTheGuide() {
        val guide = openGuide()
        guide.findViewById<View>(R.id.epg_category).performClick()
        // Index 3 is Sports, fourth after All, Favourites and News.
        chooseInDialog(3)
        assertEquals(listOf("Match Day"), guide.rows().map { it.text.split("   ")[0] })
        assertEquals("Sports", guide.text(R.id.epg_category))
    }

    @Test
    fun dayAndTimeOfDayDialogsFilterTheGuideWithAShadowBehind() {
        val guide = openGuide()
        val shadow = guide.findViewById<View>(R.id.epg_shadow)
        guide.findViewById<View>(R.id.programguide_day_filter).performClick()
        assertEquals(View.VISIBLE, shadow.visibility)
        chooseInDialog(1)
        assertEquals(View.GONE, shadow.visibility)
        assertEquals(1, guide.getCurrentlySelectedEPGDaysFilterIndex())
        assertEquals(guide.getProgramGuideSelectedDate(), guide.text(R.id.programguide_day_filter))
        assertTrue(guide.rows()[0].text.endsWith("21:00 Headlines 8"))

        guide.findViewById<View>(R.id.cl_time_of_day).performClick()
        // Time-of-day index 3 is 18:00, since the day splits into six-hour parts at 00:00, 06:00,
        // 12:00 and 18:00.
        chooseInDialog(3)
        assertEquals("18:00", guide.text(R.id.programguide_time_of_day_filter))
        assertEquals(guide.getProgramGuideSelectedTimeOfDay(), guide.text(R.id.programguide_time_of_day_filter))
        // From 18:00 only two slots remain that day: Headlines 7 and 8.
        assertEquals("World News   18:00 Headlines 7   21:00 Headlines 8", guide.rows()[0].text)
    }

    @Test
    fun menuOpensTheSidebarAndLeftOrBackClosesIt() {
        val guide = openGuide()
        val epg = guide.epg()!!
        // Menu goes to the row view itself, which is expected to open the sidebar and focus
        // jump-to-live.
        guide.rows()[0].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertTrue(epg.checkSidebarIsOpen())
        assertEquals(R.id.cl_jump_to_live, guide.focused()?.id)
        val sidebar = guide.findViewById<View>(R.id.options_sidebar)
        waitUntil { sidebar.width > 0 }
        // Left-to-right: the open sidebar sits against its parent's right edge.
        assertEquals((sidebar.parent as View).width, sidebar.right)
        // While the sidebar is open, Right is consumed but keeps it open; Left, toward the grid,
        // closes it and returns focus to the grid.
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertTrue(epg.checkSidebarIsOpen())
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertFalse(epg.checkSidebarIsOpen())
        assertTrue(epg.programGuideGrid.hasFocus())

        guide.rows()[0].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        guide.key(KeyEvent.KEYCODE_BACK)
        assertFalse(epg.checkSidebarIsOpen())
        assertFalse(guide.isFinishing)
    }

    @Test
    @Config(qualifiers = "ar")
    fun rightClosesTheSidebarInRightToLeftLayouts() {
        val guide = openGuide()
        guide.rows()[0].dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        waitUntil { guide.findViewById<View>(R.id.options_sidebar).width > 0 }
        // Mirrored layout: the sidebar sits at the left edge, so Left is swallowed and Right
        // closes it.
        assertEquals(0, guide.findViewById<View>(R.id.options_sidebar).left)
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(guide.epg()!!.checkSidebarIsOpen())
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_RIGHT))
        assertFalse(guide.epg()!!.checkSidebarIsOpen())
    }

    @Test
    fun jumpToLiveShowsTodayFromTheProgrammeOnNowAndFocusesThePlayingChannel() {
        val guide = openGuide()
        // Day 2 is picked first so the check proves that jump to live resets the day to 0.
        guide.setCurrentlySelectedEPGDaysFilterIndex(2)
        guide.rows()[1].performClick()
        guide.findViewById<View>(R.id.cl_jump_to_live).performClick()
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        assertEquals(0, guide.getCurrentlySelectedEPGDaysFilterIndex())
        // With the hour at 14, the time-of-day index is 14 / 6 = 2 and the first slot shown is 14
        // / 3 * 3 = 12:00, the one holding now.
        assertEquals(hour / 6, guide.getCurrentlySelectedEPGTimeOfDayFilterIndex())
        val rows = guide.rows()
        assertTrue(rows[0].text.toString(), rows[0].text.startsWith("World News   %02d:00 Headlines".format(hour / 3 * 3)))
        // Row 1 was clicked to play, so it takes focus after the jump.
        assertTrue(rows[1].isFocused)
    }

    @Test
    fun loaderDpadDebounceDownIntoTheGridAndBackToTopThenFinish() {
        val guide = openGuide()
        // An open transaction holds the database, so the guide's read waits with its loader shown.
        val database = Common.liveStreamDBHandler!!.writableDatabase
        database.beginTransaction()
        guide.setCurrentlySelectedEPGTimeOfDayFilterIndex(1)
        // The loader must show at once after the filter change, before any looper idle.
        assertTrue(guide.checkLoaderisVisible())
        database.endTransaction()
        waitUntil { !guide.checkLoaderisVisible() }

        guide.findViewById<View>(R.id.programguide_day_filter).requestFocus()
        // Down from the day filter moves focus into the grid; the first Up from the grid is
        // handled.
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_DOWN))
        assertTrue(guide.epg()!!.programGuideGrid.hasFocus())
        assertTrue(guide.key(KeyEvent.KEYCODE_DPAD_UP))
        Thread.sleep(300)
        // After the 300 ms pause, the next Up is expected to be refused while its key-up still
        // reports handled.
        assertFalse(guide.key(KeyEvent.KEYCODE_DPAD_UP))
        assertTrue(guide.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP)))

        guide.rows()[1].requestFocus()
        // The first back from the grid moves focus to the day filter; only the second finishes.
        guide.key(KeyEvent.KEYCODE_BACK)
        assertEquals(R.id.programguide_day_filter, guide.focused()?.id)
        assertFalse(guide.isFinishing)
        guide.key(KeyEvent.KEYCODE_BACK)
        assertTrue(guide.isFinishing)
    }

    @Test
    fun playingAChannelThenFullScreenAndBackOutOfIt() {
        val guide = openGuide()
        val player = guide.findViewById<VideoView>(R.id.epg_player)
        guide.rows()[0].performClick()
        assertTrue(guide.isChannelPlaying)
        assertEquals("http://localhost:8080/live/101.ts", shadowOf(player).videoPath)
        assertFalse(guide.fullScreen())
        // A click on the row already playing goes full screen and hides the grid.
        guide.rows()[0].performClick()
        assertTrue(guide.fullScreen())
        assertEquals(View.GONE, guide.epg()!!.programGuideGrid.visibility)
        // In full screen Left is not handled; Back is consumed and its key-up leaves full screen
        // without finishing.
        assertFalse(guide.key(KeyEvent.KEYCODE_DPAD_LEFT))
        assertTrue(guide.key(KeyEvent.KEYCODE_BACK))
        assertTrue(guide.onKeyUp(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)))
        assertFalse(guide.fullScreen())
        assertFalse(guide.isFinishing)
    }

    @Test
    fun longPressTogglesALiveFavouriteMirroredInFirebase() {
        val guide = openGuide()
        var mirrored: Any? = null
        // The stub calls this at once and after each write, so mirrored always holds the latest
        // favourites/live value.
        FirebaseDatabase.getInstance().reference.child("favourites/live").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                mirrored = snapshot.value
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
        guide.rows()[1].performLongClick()
        // Row 1 is City News, stream 102; the mirror keeps it as a child key set to true.
        assertEquals(listOf("102"), AppConst.liveFavouritesList)
        assertEquals(mapOf("102" to true), mirrored)
        // -1 is the Favourites category's ID.
        guide.handleCategoryClick("-1", "Favourites")
        assertEquals(listOf("City News"), guide.rows().map { it.text.split("   ")[0] })
        guide.rows()[0].performLongClick()
        assertEquals(0, guide.rows().size)
        // With the only favourite removed, nothing is left under favourites/live, so the snapshot
        // value is null.
        assertNull(mirrored)
    }
}
