package com.evlelia.android.buttons

import android.content.Context

/**
 * The text saved to each slot, kept in SharedPreferences so that the tutorial and the
 * accessibility service share it and it survives restarts.
 */
class SlotStore(context: Context) {
    private val prefs = context.getSharedPreferences("slots", Context.MODE_PRIVATE)

    fun get(slot: Slot): String = prefs.getString(slot.name, null).orEmpty()

    fun set(slot: Slot, text: String) {
        prefs.edit().putString(slot.name, text).apply()
    }
}
