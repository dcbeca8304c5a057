package com.example.dashcam

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.activity.ComponentActivity
import java.util.Locale

/**
 * Forces English-US locale and layout direction for activities extending this class, independent of
 * the device UI language.
 */
open class EnglishActivity : ComponentActivity() {
    @Suppress("DEPRECATION")
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(newBase)
        val configuration = Configuration().apply {
            setLocales(LocaleList(Locale.US))
            setLayoutDirection(Locale.US)
        }
        // Must run before resources are first read, or the override cannot be applied.
        applyOverrideConfiguration(configuration)
    }
}
