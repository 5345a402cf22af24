/*
 * One load reads the category's live channels and each channel's programmes for a time window,
 * then turns them into rows of a channel paired with one line of programme text, which
 * ChannelAdapter shows. The day and time-of-day filters are indices. The dialogs hand a choice to
 * TVGuideActivity, and the setters here store it and reload. Jump to live switches the window to
 * start now and focuses the playing channel. The preview player and the full-screen flag decide
 * how Back and clicks behave.
 */
package com.ralvaro.smartersvip.fragment

import android.app.AlertDialog
import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ralvaro.smartersvip.R
import com.ralvaro.smartersvip.activity.TVGuideActivity
import com.ralvaro.smartersvip.model.LiveStreamsDBModel
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * The programme guide of one live category: its channels with their programmes of the selected
 * day from the selected time of day, a preview player, the filters and the options sidebar.
 */
class EpgFragment : Fragment() {
    companion object {
        /**
         * TVGuideActivity's keys carry the category here; onViewCreated reads them back.
         */
        fun newInstance(categoryId: String?, categoryName: String?) = EpgFragment().apply {
            arguments = Bundle().apply {
                putString(TVGuideActivity.SELECTED_CATEGORY_ID, categoryId)
                putString(TVGuideActivity.SELECTED_CATEGORY_NAME, categoryName)
            }
        }
    }

    lateinit var programGuideGrid: RecyclerView
    private lateinit var categoryText: TextView
    private lateinit var dayFilter: TextView
    private lateinit var timeOfDayFilter: TextView
    private lateinit var header: View
    private lateinit var player: VideoView
    private lateinit var loader: ProgressBar
    private lateinit var shadow: View
    private lateinit var sidebar: ViewGroup
    private var categoryId: String? = null
    private var categoryName: String? = null
    private var daysFilterIndex = 0
    private var timeOfDayFilterIndex = 0

    // After Jump to live the rows begin with the programme on now instead of the time of day.
    private var startFromNow = false
    private var playingStreamId: String? = null
    private var fullScreen = false
    private var previewHeight = 0
    /**
     * The rows are replaced whole on each load; ChannelAdapter reads them by position.
     */
    private val rows = ArrayList<Pair<LiveStreamsDBModel, String>>()
    /**
     * requireActivity throws when the fragment is detached, and the cast fails under any other
     * host.
     */
    private val guideActivity get() = requireActivity() as TVGuideActivity
    /**
     * Code elsewhere parses each entry's hour from the text before ':', so "18:00" gives 18.
     */
    private val timesOfDay get() = resources.getStringArray(R.array.epg_time_of_day)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_epg, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        categoryId = requireArguments().getString(TVGuideActivity.SELECTED_CATEGORY_ID)
        categoryName = requireArguments().getString(TVGuideActivity.SELECTED_CATEGORY_NAME)
        categoryText = view.findViewById(R.id.epg_category)
        dayFilter = view.findViewById(R.id.programguide_day_filter)
        timeOfDayFilter = view.findViewById(R.id.programguide_time_of_day_filter)
        header = view.findViewById(R.id.epg_header)
        player = view.findViewById(R.id.epg_player)
        // The layout height is saved so that leaving full screen restores the preview size.
        previewHeight = player.layoutParams.height
        loader = view.findViewById(R.id.epg_loader)
        shadow = view.findViewById(R.id.epg_shadow)
        sidebar = view.findViewById(R.id.options_sidebar)
        programGuideGrid = view.findViewById(R.id.program_guide_grid)
        programGuideGrid.layoutManager = LinearLayoutManager(context)
        programGuideGrid.adapter = ChannelAdapter()
        categoryText.setOnClickListener { showCategoryDialog() }
        dayFilter.setOnClickListener { guideActivity.showProgramGuideDateDialog() }
        timeOfDayFilter.setOnClickListener { guideActivity.showProgramGuideTimeOfDayDialog() }
        view.findViewById<View>(R.id.cl_jump_to_live).setOnClickListener { guideActivity.autoScrollToCurrentProgram() }
        view.findViewById<View>(R.id.cl_day_filter).setOnClickListener { guideActivity.showProgramGuideDateDialog() }
        view.findViewById<View>(R.id.cl_time_of_day).setOnClickListener { guideActivity.showProgramGuideTimeOfDayDialog() }
        loadGuide()
    }

    /**
     * Reads the category's channels and their programmes on the IO dispatcher, then shows them.
     */
    private fun loadGuide(afterLoad: () -> Unit = {}) {
        loader.visibility = View.VISIBLE
        categoryText.text = categoryName
        dayFilter.text = getProgramGuideSelectedDate()
        timeOfDayFilter.text = getProgramGuideSelectedTimeOfDay()
        val dayStart = selectedDay(daysFilterIndex)
        val from = if (startFromNow) System.currentTimeMillis()
        else dayStart.timeInMillis + timesOfDay[timeOfDayFilterIndex].substringBefore(':').toLong() * 3_600_000
        // This has to come after from, because apply moves dayStart itself forward one day.
        val to = dayStart.apply { add(Calendar.DAY_OF_YEAR, 1) }.timeInMillis
        val id = categoryId
        // The ID and favourites are copied before the coroutine starts, so the IO work is not
        // affected by later toggles or category changes.
        val favourites = ArrayList(AppConst.liveFavouritesList)
        val timeFormat = SimpleDateFormat("HH:mm", Locale.getDefault())
        viewLifecycleOwner.lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                // With no database handler the guide is shown empty.
                val db = Common.liveStreamDBHandler ?: return@withContext emptyList()
                // "0" lists every live channel and "-1" lists the live favourites, the same ID
                // toggleFavourite updates in the category list.
                val channels = when (id) {
                    "0" -> db.getAllStreams("live")
                    "-1" -> db.getStreamsByIds("live", favourites)
                    else -> db.getStreamsInCategory("live", id.orEmpty())
                }
                channels.map { channel ->
                    val programmes = channel.epgChannelId?.let { db.getProgrammes(it, from, to) }.orEmpty()
                    // For example the line reads "18:00 News   18:30 Weather", with times
                    // formatted in the device's time zone.
                    channel to programmes.joinToString("   ") { "${timeFormat.format(Date(it.start))} ${it.title}" }
                }
            }
            // The rows are swapped on the main thread after the IO work ends, and the adapter
            // rebinds fully.
            rows.clear()
            rows.addAll(loaded)
            programGuideGrid.adapter?.notifyDataSetChanged()
            loader.visibility = View.GONE
            // Runs only once the new rows are bound, which autoScrollToBestProgramme depends on.
            // If the view is destroyed first, the coroutine is cancelled and this never runs.
            afterLoad()
        }
    }

    /**
     * Index 0 is today at local midnight; each step adds one calendar day.
     */
    private fun selectedDay(index: Int): Calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        add(Calendar.DAY_OF_YEAR, index)
    }

    private fun dayLabel(index: Int): String =
        SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(selectedDay(index).time)

    /**
     * The day, the time of day and Jump to live stay as they were; only the channels change.
     */
    fun userChangedCategory(categoryId: String?, categoryName: String?) {
        this.categoryId = categoryId
        this.categoryName = categoryName
        loadGuide()
    }

    private fun showCategoryDialog() {
        // Without the activity's category list no dialog opens. A current category missing from
        // the list gives index -1, so no item is checked.
        val categories = guideActivity.liveListDetailAvailable ?: return
        showChoiceDialog(
            categories.map { "${it.liveStreamCategoryName} (${it.liveStreamCounter})" },
            categories.indexOfFirst { it.liveStreamCategoryID == categoryId }
        ) { guideActivity.handleCategoryClick(categories[it].liveStreamCategoryID, categories[it].liveStreamCategoryName) }
    }

    /**
     * The dialog offers seven days, from today onward.
     */
    fun showEPGDaysDialog() = showChoiceDialog((0..6).map { dayLabel(it) }, daysFilterIndex) {
        guideActivity.setCurrentlySelectedEPGDaysFilterIndex(it)
    }

    fun showEPGTimeOfDayDialog() = showChoiceDialog(timesOfDay.toList(), timeOfDayFilterIndex) {
        guideActivity.setCurrentlySelectedEPGTimeOfDayFilterIndex(it)
    }

    /**
     * The dialog is dismissed before the choice is applied. Its dismiss listener hides the shadow
     * both after a choice and after Back.
     */
    private fun showChoiceDialog(items: List<String>, checkedItem: Int, choose: (Int) -> Unit) {
        guideActivity.showShadowBehindDialog()
        AlertDialog.Builder(requireContext())
            .setSingleChoiceItems(items.toTypedArray(), checkedItem) { dialog, which ->
                dialog.dismiss()
                choose(which)
            }
            .setOnDismissListener { guideActivity.hideShadowBehindDialog() }
            .show()
    }

    fun showShadowBehindDialog() {
        shadow.visibility = View.VISIBLE
    }

    fun hideShadowBehindDialog() {
        shadow.visibility = View.GONE
    }

    fun getCurrentlySelectedEPGDaysFilterIndex() = daysFilterIndex

    /**
     * Choosing a day drops Jump to live, so the rows start at the time of day again.
     */
    fun setCurrentlySelectedEPGDaysFilterIndex(index: Int) {
        daysFilterIndex = index
        startFromNow = false
        loadGuide()
    }

    fun getCurrentlySelectedEPGTimeOfDayFilterIndex() = timeOfDayFilterIndex

    fun setCurrentlySelectedEPGTimeOfDayFilterIndex(index: Int) {
        timeOfDayFilterIndex = index
        startFromNow = false
        loadGuide()
    }

    fun getProgramGuideSelectedDate() = dayLabel(daysFilterIndex)

    fun getProgramGuideSelectedTimeOfDay(): String = timesOfDay[timeOfDayFilterIndex]

    fun checkLoaderisVisible() = loader.visibility == View.VISIBLE

    fun checkSidebarIsOpen() = sidebar.visibility == View.VISIBLE

    /**
     * Returns true so the key listener reports the Menu press as handled.
     */
    private fun showOptionsSidebar(): Boolean {
        sidebar.visibility = View.VISIBLE
        sidebar.getChildAt(0).requestFocus()
        return true
    }

    fun hideOptionsSidebar(focusGrid: Boolean) {
        sidebar.visibility = View.GONE
        if (focusGrid) programGuideGrid.requestFocus()
    }

    fun shouldResetFocusToTop(): Boolean {
        val focusedRow = programGuideGrid.focusedChild ?: return false
        // This is true only when the focused row is below the first; with no focused row, or the
        // first row focused, it is false.
        return programGuideGrid.getChildAdapterPosition(focusedRow) > 0
    }

    fun resetFocusToTop() {
        programGuideGrid.scrollToPosition(0)
        dayFilter.requestFocus()
    }

    /**
     * Selects today and the time of day that holds now, then focuses the playing channel's row
     * (else the first), whose programmes begin with the one on now.
     */
    fun autoScrollToBestProgramme() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        daysFilterIndex = 0
        // The chosen entry is the last one whose hour is at or before now. With entries at hours
        // 0, 6, 12 and 18 and the time 14:xx, the index is 2. When none match, index 0 is used.
        timeOfDayFilterIndex = maxOf(0, timesOfDay.indexOfLast { it.substringBefore(':').toInt() <= hour })
        startFromNow = true
        loadGuide {
            // The playing channel is focused if it is listed, else the first row.
            val position = maxOf(0, rows.indexOfFirst { it.first.streamId == playingStreamId })
            programGuideGrid.scrollToPosition(position)
            // The row's view exists only after the layout that follows the scroll, so focus waits
            // for it. The listener removes itself, so it acts once.
            programGuideGrid.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, l: Int, t: Int, r: Int, b: Int, oldL: Int, oldT: Int, oldR: Int, oldB: Int) {
                    programGuideGrid.removeOnLayoutChangeListener(this)
                    programGuideGrid.findViewHolderForAdapterPosition(position)?.itemView?.requestFocus()
                }
            })
        }
    }

    /**
     * A first click plays the channel in the preview; a click on the playing channel makes the
     * player full screen.
     */
    private fun playChannel(channel: LiveStreamsDBModel) {
        // isChannelPlaying lives on the activity. A second click on the same channel therefore
        // goes full screen instead of restarting it.
        if (guideActivity.isChannelPlaying && playingStreamId == channel.streamId) {
            setFullScreen(true)
        } else {
            playingStreamId = channel.streamId
            player.setVideoPath(channel.streamUrl)
            player.start()
            guideActivity.isChannelPlaying = true
        }
    }

    private fun setFullScreen(full: Boolean) {
        fullScreen = full
        header.visibility = if (full) View.GONE else View.VISIBLE
        // The grid copies the header's visibility, so both hide together in full screen.
        programGuideGrid.visibility = header.visibility
        player.layoutParams = player.layoutParams.apply { height = if (full) ViewGroup.LayoutParams.MATCH_PARENT else previewHeight }
        // When leaving full screen, focus returns to the grid.
        if (!full) programGuideGrid.requestFocus()
    }

    fun isPlayerInFullScreen() = fullScreen

    fun onBackPress() {
        if (fullScreen) setFullScreen(false)
    }

    fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // Every Back press is reported as handled, but it does something only in full screen.
        if (keyCode != KeyEvent.KEYCODE_BACK) return false
        onBackPress()
        return true
    }

    /**
     * The matching key-up for Back is reported as handled too.
     */
    fun onKeyUp(keyCode: Int, event: KeyEvent?) = keyCode == KeyEvent.KEYCODE_BACK

    /**
     * Adds the channel to the live favourites or removes it, mirrored in Firebase.
     */
    private fun toggleFavourite(channel: LiveStreamsDBModel) {
        // A channel without a stream ID cannot be toggled.
        val streamId = channel.streamId ?: return
        val node = guideActivity.ref?.child("favourites/live/$streamId")
        // remove returns true when the ID was a favourite, so the toggle takes the remove path;
        // otherwise the ID is added. Firebase mirrors the change under favourites/live/<id>.
        if (AppConst.liveFavouritesList.remove(streamId)) {
            node?.removeValue()
        } else {
            AppConst.liveFavouritesList.add(streamId)
            node?.setValue(true)
        }
        // The favourites category count in the activity's list is updated so the category dialog
        // shows the new number.
        guideActivity.liveListDetailAvailable?.find { it.liveStreamCategoryID == "-1" }?.liveStreamCounter =
            AppConst.liveFavouritesList.size
        // Only the favourites guide reloads, so the channel appears or disappears there at once.
        if (categoryId == "-1") loadGuide()
    }

    private inner class ChannelAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Each row is a plain focusable TextView with a 16 px padding on every side.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
            TextView(parent.context).apply {
                isFocusable = true
                setBackgroundResource(R.drawable.focus_bg)
                setTextColor(Color.WHITE)
                setPadding(16, 16, 16, 16)
                layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            }
        ) {}

        override fun getItemCount() = rows.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val (channel, programmes) = rows[position]
            (holder.itemView as TextView).text = "${channel.name}   $programmes"
            holder.itemView.setOnClickListener { playChannel(channel) }
            holder.itemView.setOnLongClickListener {
                toggleFavourite(channel)
                true
            }
            // Only a Menu key-down opens the sidebar; the && stops it for any other key, which is
            // left unhandled.
            holder.itemView.setOnKeyListener { _, keyCode, event ->
                keyCode == KeyEvent.KEYCODE_MENU && event.action == KeyEvent.ACTION_DOWN && showOptionsSidebar()
            }
        }
    }
}
