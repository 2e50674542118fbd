/*
 * Hosts the Compose UI and forwards system back presses to a replaceable `backPressed` lambda.
 * Settings and the API client share private preferences named after the class. The API's callback
 * string reaches whatever `versionRecompose` is set to.
 */
package com.cybenex.tame

import android.os.Bundle
import android.content.SharedPreferences
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.cybenex.tame.ui.theme.TameTheme

class MainActivity : ComponentActivity() {

    lateinit var prefs: SharedPreferences
    /**
     * Null until assigned; a back press then does nothing.
     */
    var backPressed: (()->Unit)? = null
    var versionRecompose: ((String)->Unit)? = null
    lateinit var api: API
    /**
     * Always enabled, so the default back behaviour never runs.
     */
    private val onBackPressedCallback: OnBackPressedCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            backPressed?.invoke()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(statusBarStyle = SystemBarStyle.dark(0x00FFFFFF))
        onBackPressedDispatcher.addCallback(onBackPressedCallback)
        // Must be set before `Settings.getSettings` and `API` read it.
        prefs = getSharedPreferences(localClassName, MODE_PRIVATE)
        val settings = Settings.getSettings(prefs)
        println(settings.defaultPerson)
        // Strings arriving before `versionRecompose` is assigned are dropped.
        api = API(ENV.UNTIS_KEY, prefs, applicationContext) {
            versionRecompose?.invoke(it)
        }
        setContent {
            TameTheme {
                MainActivityContent(this, settings)
            }
        }
    }
}
