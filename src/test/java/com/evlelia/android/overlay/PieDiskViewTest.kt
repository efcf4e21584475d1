package com.evlelia.android.overlay

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.evlelia.android.buttons.Slot
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Taps a laid-out pie halfway out on the slot's sector: Y top, B right, A bottom, X left. */
fun tapPie(pie: View, slot: Slot) {
    val (dx, dy) = when (slot) {
        Slot.Y -> 0f to -1f
        Slot.B -> 1f to 0f
        Slot.A -> 0f to 1f
        Slot.X -> -1f to 0f
    }
    tapAt(pie, pie.width / 2f * (1 + dx / 2), pie.height / 2f * (1 + dy / 2))
}

fun tapAt(view: View, x: Float, y: Float) {
    val now = SystemClock.uptimeMillis()
    for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0))
    }
}

@RunWith(RobolectricTestRunner::class)
class PieDiskViewTest {
    @Test
    fun tapReportsTheSectorUnderItAndNothingOutsideTheDisk() {
        val pie = PieDiskView(RuntimeEnvironment.getApplication(), null)
        pie.layout(0, 0, 200, 200)
        val taps = mutableListOf<Slot>()
        pie.onSectorTap = { taps += it }

        tapAt(pie, 100f, 10f)
        tapAt(pie, 190f, 100f)
        tapAt(pie, 100f, 190f)
        tapAt(pie, 10f, 100f)
        tapAt(pie, 5f, 5f) // a corner of the square view, outside the disk
        assertEquals(listOf(Slot.Y, Slot.B, Slot.A, Slot.X), taps)
    }
}
