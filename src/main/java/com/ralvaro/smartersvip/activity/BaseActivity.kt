/*
 * Every activity that extends this creates the shared database handler on its first onCreate,
 * using the application context, so later activities reuse it.
 */
package com.ralvaro.smartersvip.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ralvaro.smartersvip.database.LiveStreamDBHandler
import com.ralvaro.smartersvip.utils.Common

open class BaseActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Common.liveStreamDBHandler == null) {
            Common.liveStreamDBHandler = LiveStreamDBHandler(applicationContext)
        }
    }
}
