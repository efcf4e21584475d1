package com.evlelia.android

import android.content.Context

/** App-wide flags kept in SharedPreferences. */
object AppPrefs {
    private const val KEY_TUTORIAL_DONE = "tutorial_done"

    private fun prefs(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    fun isTutorialDone(context: Context): Boolean = prefs(context).getBoolean(KEY_TUTORIAL_DONE, false)

    fun setTutorialDone(context: Context) {
        prefs(context).edit().putBoolean(KEY_TUTORIAL_DONE, true).apply()
    }
}
