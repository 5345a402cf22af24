package com.ralvaro.smartersvip

import android.content.Intent
import com.ralvaro.smartersvip.activity.TVGuideActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * The app's start under Robolectric (the Android host here): loads stubs/sample-provider.sql into
 * the app's database, starts the manifest's launcher activity and then the TV guide, and prints
 * what each shows. Run: mvn -q verify -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
class AppStart : AppTest() {
    @Test
    fun start() {
        loadSampleProvider()
        val app = RuntimeEnvironment.getApplication()
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val dashboard = start(Class.forName(launcher.component!!.className).asSubclass(android.app.Activity::class.java), launcher)
        waitUntil { dashboard.findViewById<android.view.View>(R.id.loader).visibility == android.view.View.GONE }
        println("Dashboard (${launcher.component!!.shortClassName}):")
        shownTexts(dashboard.window.decorView).forEach { println("  $it") }

        val guide = start(TVGuideActivity::class.java, Intent(app, TVGuideActivity::class.java))
        waitUntil { !guide.checkLoaderisVisible() && guide.supportFragmentManager.findFragmentByTag("epg_fragment") != null }
        println("TV guide:")
        shownTexts(guide.window.decorView).forEach { println("  $it") }
    }
}
