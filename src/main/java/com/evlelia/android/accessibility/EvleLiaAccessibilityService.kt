package com.evlelia.android.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.widget.Toast
import com.evlelia.android.injection.AccessibilityTextInjector
import com.evlelia.android.injection.AccessibilityTextInjector.HandleResult
import com.evlelia.android.overlay.PieDiskView

/**
 * Shows the pie over other apps while the system has the service connected. A sector tap saves
 * the selected text to that slot, or injects the slot's text into the focused field.
 */
class EvleLiaAccessibilityService : AccessibilityService() {

    companion object {
        var instance: EvleLiaAccessibilityService? = null
            private set
    }

    private var pie: PieDiskView? = null

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        val view = PieDiskView(this, null)
        view.onSectorTap = { slot ->
            val message = when (val result = AccessibilityTextInjector().handleSlotTap(slot)) {
                is HandleResult.Assigned -> "Saved to ${result.slot.name}"
                is HandleResult.Injected -> "Inserted ${result.slot.name}"
                is HandleResult.Error -> result.message
            }
            Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
        }
        val size = (160 * resources.displayMetrics.density).toInt()
        // Not focusable, so the other app's field keeps its focus and selection.
        val params = WindowManager.LayoutParams(
            size,
            size,
            WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT,
        )
        params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
        windowManager().addView(view, params)
        pie = view
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}

    override fun onInterrupt() {}

    override fun onUnbind(intent: Intent?): Boolean {
        removeOverlay()
        return super.onUnbind(intent)
    }

    override fun onDestroy() {
        removeOverlay()
        super.onDestroy()
    }

    private fun removeOverlay() {
        pie?.let { windowManager().removeView(it) }
        pie = null
        instance = null
    }

    private fun windowManager() = getSystemService(WINDOW_SERVICE) as WindowManager
}
