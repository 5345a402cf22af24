/*
 * Test data reaches the app through its SQLite database and the handler published in Common. Every
 * activity started here is tracked so that the @After hook can stop it. That hook also empties
 * each global the app shares, so the next test starts clean.
 */
package com.ralvaro.smartersvip

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.database.FirebaseDatabase
import com.ralvaro.smartersvip.database.LiveStreamDBHandler
import com.ralvaro.smartersvip.utils.AppConst
import com.ralvaro.smartersvip.utils.Common
import org.junit.After
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File

/**
 * Starts the app's activities under Robolectric on the sample provider data and resets the
 * process-wide state (database handler, favourites, in-memory Firebase) after each test.
 */
abstract class AppTest {
    /**
     * Every controller built by start, kept so resetApp can pause, stop and destroy it.
     */
    private val controllers = ArrayList<ActivityController<*>>()

    fun loadSampleProvider() {
        val handler = LiveStreamDBHandler(RuntimeEnvironment.getApplication())
        // Splits on a semicolon followed by a newline, so each statement in the file must end
        // exactly that way.
        File("stubs/sample-provider.sql").readText().split(";\n").filter { it.isNotBlank() }
            .forEach { handler.writableDatabase.execSQL(it) }
        Common.liveStreamDBHandler = handler
    }

    fun <T : Activity> start(activityClass: Class<T>, intent: Intent? = null): T {
        // Touch mode is turned off so focus and D-pad keys act as on a TV; setup() runs create,
        // start, post-create, resume and visible.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        val controller = Robolectric.buildActivity(activityClass, intent).setup()
        controllers.add(controller)
        return controller.get()
    }

    /** Runs the main looper until the condition holds; work on Dispatchers.IO runs meanwhile. */
    fun waitUntil(condition: () -> Boolean) {
        // Gives up with IllegalStateException after five seconds; the 10 ms sleep lets background
        // threads make progress between idles.
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** The texts of the shown TextViews below the view, in layout order. */
    fun shownTexts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { shownTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    @After
    fun resetApp() {
        // runCatching keeps one failing controller from stopping the rest of the cleanup.
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        Common.liveStreamDBHandler?.close()
        Common.liveStreamDBHandler = null
        AppConst.liveFavouritesList.clear()
        AppConst.moviesStreamIDsToNotify.clear()
        AppConst.seriesStreamIDsToNotify.clear()
        // Writing null at the root empties every path, so favourites mirrored in one test are gone
        // in the next.
        FirebaseDatabase.getInstance().reference.removeValue()
    }
}
