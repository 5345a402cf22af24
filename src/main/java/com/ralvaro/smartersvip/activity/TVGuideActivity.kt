/*
 * Runs the program guide screen. On creation it reads live categories from the local DB off the
 * main thread and adds an "All" entry (id "0") and a "Favourites" entry (id "-1") at the front. It
 * then picks a starting category and places an EpgFragment under the tag "epg_fragment". Almost
 * every other method looks that fragment up by tag and forwards to it, and the wrapped ones return
 * a default when the lookup fails. Key and back events first ask the fragment whether its player
 * is full screen: if it is, they go to the fragment; otherwise the activity applies its own D-pad
 * rules.
 */
package com.ralvaro.smartersvip.activity

import android.annotation.SuppressLint
import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.window.OnBackInvokedDispatcher
import androidx.lifecycle.lifecycleScope
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.databinding.ActivityTvguideBinding
import com.ralvaro.smartersvip.fragment.EpgFragment
import com.ralvaro.smartersvip.model.LiveStreamCategoryIdDBModel
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class TVGuideActivity : BaseActivity() {
    //region onCreate
    companion object {
        const val SELECTED_CATEGORY_ID = "SELECTED_CATEGORY_ID"
        const val SELECTED_CATEGORY_NAME = "SELECTED_CATEGORY_NAME"
    }

    private var binding: ActivityTvguideBinding? = null
    /**
     * Stays null when FirebaseDatabase.getInstance() throws in onCreate, because that exception is
     * swallowed.
     */
    var ref: DatabaseReference? = null
    /**
     * Set to false on creation and again on every category click.
     */
    var isChannelPlaying: Boolean = false
    private var liveListDetail: ArrayList<LiveStreamCategoryIdDBModel>? = null
    /**
     * After loading, this refers to the same list object as liveListDetail: All at index 0,
     * Favourites at index 1, and DB categories from index 2.
     */
    var liveListDetailAvailable: ArrayList<LiveStreamCategoryIdDBModel>? = null
    /**
     * Written only through shouldBlockLeftRightDPADEvent(Boolean).
     */
    var shouldBlockLeftRightDPADEvent: Boolean = false
    private var loginSharedPreferences: SharedPreferences? = null
    private var liveStreamSelectedCategoryID: String? = null
    private var liveStreamSelectedCategoryName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTvguideBinding.inflate(layoutInflater)
        setContentView(binding?.root)

        loginSharedPreferences = getSharedPreferences(AppConst.LOGIN_SHARED_PREFERENCE, MODE_PRIVATE)
        isChannelPlaying = false
        try {
            ref = FirebaseDatabase.getInstance().reference
        } catch (_: Exception) {
        }

        AppConst.shouldAnimateFragmentOnResume = false
        // Load raw data from DB first
        loadCategoriesFromDB()
        // The callback is registered only on API 33 and above; on older versions, back reaches
        // onKeyDown as KEYCODE_BACK instead.
        handleBackPress()

    }

    private fun handleBackPress() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            onBackInvokedDispatcher.registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT
            ) {
                // In full screen, back goes to the fragment's own onBackPress; otherwise
                // backPressed() runs its sidebar, focus and finish chain.
                if (fullScreen()) {
                    onBackPressInActivity()
                } else {
                    backPressed()
                }
            }
        }
    }

    //endregion
    //region get Categories from DB
    private fun loadCategoriesFromDB() {
        lifecycleScope.launch(Dispatchers.Main) {

            // DB reads run on IO; the code after this block resumes on Main, so category selection
            // and the fragment transaction run on the UI thread.
            withContext(Dispatchers.IO) {
                try {
                    liveListDetailAvailable?.clear()
                    // Live
                    liveListDetail = Common.liveStreamDBHandler?.allliveCategories
                    // If liveStreamDBHandler is null, the !! throws and the empty catch skips the
                    // rest, leaving liveListDetailAvailable cleared or null, so no fragment is
                    // loaded below.
                    val totalLiveMovies = Common.liveStreamDBHandler?.getStreamsCount("live")!!
                    val allLive = LiveStreamCategoryIdDBModel()
                    val favouritesLive = LiveStreamCategoryIdDBModel()
                    // The two extra entries use ids that do not come from the DB: "0" counts every
                    // live stream, and "-1" counts the in-memory favourites list.
                    allLive.liveStreamCategoryID = "0"
                    allLive.liveStreamCategoryName = resources.getString(R.string.all)
                    allLive.liveStreamCounter = totalLiveMovies
                    favouritesLive.liveStreamCategoryID = "-1"
                    favouritesLive.liveStreamCategoryName = resources.getString(R.string.favourites)
                    favouritesLive.liveStreamCounter = AppConst.liveFavouritesList.size
                    // Inserting at 0 and then 1 shifts DB categories right by two; for example,
                    // [News, Sports] becomes [All, Favourites, News, Sports].
                    liveListDetail?.add(0, allLive)
                    liveListDetail?.add(1, favouritesLive)
                    // Plain reference assignment: both fields point to one list, so later changes
                    // through either one show in both.
                    liveListDetailAvailable = liveListDetail

                } catch (_: Exception) {
                }
            }

            // For the M3U app type nothing is selected or loaded here, so fragment_container stays
            // empty.
            if (Common.getCurrentAPPType(this@TVGuideActivity) != AppConst.TYPE_M3U) {
                if (!liveListDetailAvailable.isNullOrEmpty()) {
                    // A size above 2 means at least one DB category exists, so the first real one
                    // is chosen; with [All, Favourites, News] the guide opens on News. Otherwise
                    // it falls back to All at index 0.
                    if (liveListDetailAvailable != null && liveListDetailAvailable!!.size > 2) {
                        liveStreamSelectedCategoryID = liveListDetailAvailable?.get(2)?.liveStreamCategoryID
                        liveStreamSelectedCategoryName = liveListDetailAvailable?.get(2)?.liveStreamCategoryName
                    } else {
                        liveStreamSelectedCategoryID = liveListDetailAvailable?.get(0)?.liveStreamCategoryID
                        liveStreamSelectedCategoryName = liveListDetailAvailable?.get(0)?.liveStreamCategoryName
                    }
                    loadEPGFragment()
                }
            }
        }
    }

    //endregion
    //region Load EPG Fragment
    private fun loadEPGFragment() {
        // Every lookup in this class uses the "epg_fragment" tag given here, so the tag must stay
        // in step with them.
        supportFragmentManager.beginTransaction().replace(
            R.id.fragment_container,
            EpgFragment.newInstance(liveStreamSelectedCategoryID, liveStreamSelectedCategoryName),
            "epg_fragment"
        ).commit()
    }

    //endregion
    //region Navigation and Events
    fun handleCategoryClick(categoryId: String?, categoryName: String?) {
        liveStreamSelectedCategoryID = categoryId
        liveStreamSelectedCategoryName = categoryName
        isChannelPlaying = false
        // A missing fragment is ignored here, but the stored category id and name have already
        // changed.
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).userChangedCategory(categoryId, categoryName)
        } catch (_: Exception) {
        }
    }

    /**
     * The up and down handlers share this timestamp, so the 250 ms pause applies across both keys.
     */
    private var DPADLastPressTime: Long = 0
    private val DpadPauseTime = 250

    @SuppressLint("GestureBackNavigation")
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        if (fullScreen()) {
            try {
                // The fragment's result is returned as is; if the lookup or cast fails, control
                // falls to super.onKeyDown at the end.
                return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onKeyDown(keyCode, event)
            } catch (_: Exception) {
            }
        } else {
            when (keyCode) {
                // There is no return here, so after backPressed() the event also goes on to
                // super.onKeyDown.
                KeyEvent.KEYCODE_BACK -> {
                    backPressed()
                }

                KeyEvent.KEYCODE_DPAD_UP -> {
                    // A press less than 250 ms after the last accepted one is consumed; otherwise
                    // the time is stored and false lets normal focus movement happen. Presses at
                    // 1000, 1200 and 1300 ms: the 1200 press is consumed, and the 1300 press is
                    // accepted because 300 ms have passed since 1000.
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) return true else DPADLastPressTime = System.currentTimeMillis()
                    return false
                }

                KeyEvent.KEYCODE_DPAD_DOWN -> {
                    if (System.currentTimeMillis() - DPADLastPressTime < DpadPauseTime) return true else DPADLastPressTime = System.currentTimeMillis()
                    try {
                        // From the day or time-of-day filter, down moves focus into the grid and
                        // consumes the key, even when the grid is null.
                        if (currentFocus?.id == R.id.programguide_day_filter || currentFocus?.id == R.id.programguide_time_of_day_filter) {
                            if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideGrid != null) {
                                (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).programGuideGrid.requestFocus()
                            }
                            return true
                        }
                    } catch (_: Exception) {
                    }
                    return false
                }

                KeyEvent.KEYCODE_DPAD_LEFT -> {
                    try {
                        // From these three controls, left never moves focus. In a left-to-right
                        // locale it also closes the options sidebar if it is open.
                        if (currentFocus?.id == R.id.cl_jump_to_live || currentFocus?.id == R.id.cl_day_filter || currentFocus?.id == R.id.cl_time_of_day) {
                            if (!Common.isSelectedLocaleRTL(this)) {
                                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (_: Exception) {
                    }
                    return false
                }

                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    try {
                        // The mirror of the left-key rule: in a right-to-left locale, right closes
                        // the open sidebar, and the key is consumed either way.
                        if (currentFocus?.id == R.id.cl_jump_to_live || currentFocus?.id == R.id.cl_day_filter || currentFocus?.id == R.id.cl_time_of_day) {
                            if (Common.isSelectedLocaleRTL(this)) {
                                if ((supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkSidebarIsOpen()) {
                                    (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(true)
                                }
                            }
                            return true
                        }
                    } catch (_: Exception) {
                    }
                    return false
                }
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Outside full screen every key-up is consumed without calling super; in full screen the
     * fragment decides, and failures count as consumed.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        if (fullScreen()) {
            try {
                return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onKeyUp(keyCode, event)
            } catch (_: Exception) {
                return true
            }
        } else {
            return true
        }
    }

    /**
     * Returns false when the fragment is absent or the cast fails.
     */
    fun checkLoaderisVisible(): Boolean {
        try {
            return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).checkLoaderisVisible()
        } catch (_: Exception) {
            return false
        }
    }

    private fun backPressed() {

        // Checked in order: close an open sidebar, else reset focus if the fragment asks for it,
        // else finish. The as? casts make a missing fragment end in finish().
        if ((supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.checkSidebarIsOpen() == true) {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(true)

        } else if ((supportFragmentManager.findFragmentByTag("epg_fragment") as? EpgFragment)?.shouldResetFocusToTop() == true) {
            resetFocusToTop()
        } else {
            finish()
        }
    }

    // Moves focus back to the top of the program guide
    private fun resetFocusToTop() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).resetFocusToTop()
    }

    /**
     * Closes the options sidebar and then scrolls the guide to the programme chosen by the
     * fragment.
     */
    fun autoScrollToCurrentProgram() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideOptionsSidebar(false)
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).autoScrollToBestProgramme()
    }

    //endregion
    //region Utility & Accessor Functions
    fun hideShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).hideShadowBehindDialog()
    }

    fun shouldBlockLeftRightDPADEvent(shouldBlock: Boolean) {
        shouldBlockLeftRightDPADEvent = shouldBlock
    }

    /**
     * Returns false when there is no fragment or the call throws. Back, onKeyDown and onKeyUp all
     * use it to choose between the fragment and the activity's own handling.
     */
    fun fullScreen(): Boolean {
        try {
            if (null != supportFragmentManager && null != supportFragmentManager.findFragmentByTag("epg_fragment")) {
                return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).isPlayerInFullScreen()
            }
        } catch (_: Exception) {
        }
        return false
    }

    /**
     * Does nothing when the fragment is absent; exceptions from the fragment's onBackPress are
     * swallowed.
     */
    fun onBackPressInActivity() {
        try {
            if (null != supportFragmentManager && null != supportFragmentManager.findFragmentByTag("epg_fragment")) {
                (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).onBackPress()
            }
        } catch (_: Exception) {
        }
    }

    //endregion
    //region program guide getters/setters
    fun getCurrentlySelectedEPGDaysFilterIndex(): Int {
        // Returns 0 when the fragment cannot be reached.
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getCurrentlySelectedEPGDaysFilterIndex()
        } catch (_: Exception) {
            0
        }
    }

    /**
     * The index is dropped silently if the fragment cannot be reached.
     */
    fun setCurrentlySelectedEPGDaysFilterIndex(currentlySelectedEPGDaysFilterIndex: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).setCurrentlySelectedEPGDaysFilterIndex(
                currentlySelectedEPGDaysFilterIndex
            )
        } catch (_: Exception) {
        }
    }

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex(): Int {
        // Returns 0 when the fragment cannot be reached.
        return try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getCurrentlySelectedEPGTimeOfDayFilterIndex()
        } catch (_: Exception) {
            0
        }
    }

    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(currentlySelectedEPGTimeOfDayFilterIndex: Int) {
        try {
            (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).setCurrentlySelectedEPGTimeOfDayFilterIndex(
                currentlySelectedEPGTimeOfDayFilterIndex
            )
        } catch (_: Exception) {
        }
    }

    /**
     * Not wrapped in try, so this throws if called before the fragment is committed or after it is
     * removed.
     */
    fun getProgramGuideSelectedDate(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getProgramGuideSelectedDate()
    }

    /**
     * Same precondition as getProgramGuideSelectedDate: the fragment must be present.
     */
    fun getProgramGuideSelectedTimeOfDay(): String {
        return (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).getProgramGuideSelectedTimeOfDay()
    }

    //endregion
    //region Dialog Handlers
    fun showProgramGuideDateDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGDaysDialog()
    }

    /**
     * Unwrapped forward; the fragment must already exist.
     */
    fun showProgramGuideTimeOfDayDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showEPGTimeOfDayDialog()
    }

    /**
     * Unwrapped forward; hideShadowBehindDialog above is its counterpart.
     */
    fun showShadowBehindDialog() {
        (supportFragmentManager.findFragmentByTag("epg_fragment") as EpgFragment).showShadowBehindDialog()
    }
}
