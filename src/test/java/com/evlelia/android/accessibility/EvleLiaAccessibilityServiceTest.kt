package com.evlelia.android.accessibility

import android.accessibilityservice.AccessibilityService
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Rect
import android.text.SpannableStringBuilder
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo
import android.view.accessibility.AccessibilityWindowInfo
import com.evlelia.android.buttons.Slot
import com.evlelia.android.buttons.SlotStore
import com.evlelia.android.injection.AccessibilityTextInjector
import com.evlelia.android.injection.AccessibilityTextInjector.HandleResult
import com.evlelia.android.overlay.PieDiskView
import com.evlelia.android.overlay.tapPie
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAccessibilityService
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.util.ReflectionHelpers

/** Plays the system's input focus, which Robolectric leaves to a connection that it has not. */
@Implements(AccessibilityService::class)
class FocusShadow : ShadowAccessibilityService() {
    var focused: AccessibilityNodeInfo? = null

    @Implementation
    fun findFocus(focus: Int): AccessibilityNodeInfo? =
        focused?.takeIf { focus == AccessibilityNodeInfo.FOCUS_INPUT }?.let { AccessibilityNodeInfo.obtain(it) }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FocusShadow::class])
class EvleLiaAccessibilityServiceTest {
    private val service = Robolectric.setupService(EvleLiaAccessibilityService::class.java)
    private val system = Shadow.extract<FocusShadow>(service)
    private val store = SlotStore(service)
    private val clipboard = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    private val overlays get() =
        Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(Context.WINDOW_SERVICE)).views

    /** Another app's text field: its copies share one text buffer, as they stand for one field. */
    private inner class Field(text: String, top: Int = 800, pkg: String = "com.other.app") {
        val buffer = SpannableStringBuilder(text)
        val actions = mutableListOf<Int>()
        val node: AccessibilityNodeInfo = AccessibilityNodeInfo.obtain().apply {
            packageName = pkg
            className = "android.widget.EditText"
            isEditable = true
            setBoundsInScreen(Rect(0, top, 1000, top + 100))
            this.text = buffer
        }
        // Set-text replaces the text; copy puts the selected text on the clipboard; paste puts the
        // clipboard's text in place of the selection, here all of the text.
        var onSetText: (CharSequence) -> Unit = { buffer.replace(0, buffer.length, it) }
        var copied: () -> CharSequence = { buffer.subSequence(node.textSelectionStart, node.textSelectionEnd) }

        init {
            shadowOf(node).setOnPerformActionListener { action, args ->
                actions += action
                when (action) {
                    AccessibilityNodeInfo.ACTION_SET_TEXT ->
                        onSetText(args.getCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE)!!)
                    AccessibilityNodeInfo.ACTION_COPY -> clipboard.setPrimaryClip(ClipData.newPlainText("", copied()))
                    AccessibilityNodeInfo.ACTION_PASTE ->
                        buffer.replace(0, buffer.length, clipboard.primaryClip!!.getItemAt(0).text)
                }
                true
            }
        }
    }

    /** Puts the fields on screen, each in a window of its own app, the first one's the active window. */
    private fun show(vararg fields: Field) {
        val windows = fields.map { field ->
            val root = AccessibilityNodeInfo.obtain().apply { packageName = field.node.packageName }
            shadowOf(root).addChild(field.node)
            AccessibilityWindowInfo.obtain().also { shadowOf(it).setRoot(root) }
        }
        system.setWindows(windows)
        system.setRootInActiveWindow(windows.first().root)
    }

    private fun connect(): PieDiskView {
        ReflectionHelpers.callInstanceMethod<Any>(service, "onServiceConnected")
        ShadowLooper.idleMainLooper()
        return overlays.single() as PieDiskView
    }

    private val pie by lazy { connect() }

    private fun tap(slot: Slot): String {
        tapPie(pie, slot)
        return ShadowToast.getTextOfLatestToast()
    }

    @After
    fun destroy() = service.onDestroy()

    @Test
    fun connectingShowsTheUnfocusablePieOverlayUntilUnbound() {
        assertEquals(HandleResult.Error("Enable Accessibility first"), AccessibilityTextInjector().handleSlotTap(Slot.X))
        val params = pie.layoutParams as WindowManager.LayoutParams
        assertSame(service, EvleLiaAccessibilityService.instance)
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, params.type)
        assertTrue(params.flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE != 0)

        service.onUnbind(Intent())
        assertTrue(overlays.isEmpty())
        assertNull(EvleLiaAccessibilityService.instance)
    }

    @Test
    fun aTapSavesTheSelectionOfTheFocusedNode() {
        val field = Field("hello world")
        field.node.isFocused = true
        field.node.setTextSelection(0, 5)
        show(field)
        assertEquals("Saved to X", tap(Slot.X))
        assertEquals("hello", store.get(Slot.X))
    }

    @Test
    fun theSelectionKeepsTheClipboardsLineBreaks() {
        val field = Field("line one line two")
        field.copied = { "line one\r\nline two" }
        field.node.isFocused = true
        field.node.setTextSelection(0, field.buffer.length)
        show(field)
        tap(Slot.A)
        assertEquals("line one\nline two", store.get(Slot.A))
    }

    @Test
    fun aTapWithoutSelectionSetsTheSlotsTextIntoAnotherAppsField() {
        val field = Field("")
        show(field)
        store.set(Slot.B, "See you at 5")
        assertEquals("Inserted B", tap(Slot.B))
        assertEquals("See you at 5", field.buffer.toString())
        assertEquals(AccessibilityNodeInfo.ACTION_SET_TEXT, field.actions.last())
    }

    @Test
    fun aTemplateIsFilledWithTheFocusedFieldsText() {
        val field = Field("Ada")
        system.focused = field.node
        show(field)
        store.set(Slot.Y, "Dear {{ PLACEHOLDER }},\nthanks, {{ PLACEHOLDER }}.")
        assertEquals("Inserted Y", tap(Slot.Y))
        assertEquals("Dear Ada,\nthanks, Ada.", field.buffer.toString())
        // Text with a line break is pasted, not set.
        assertTrue(AccessibilityNodeInfo.ACTION_PASTE in field.actions)
        assertTrue(AccessibilityNodeInfo.ACTION_SET_TEXT !in field.actions)
    }

    @Test
    fun setTextThatKeepsTheOldTextCountsWhenTheFieldTookIt() {
        val field = Field("Re: ")
        field.onSetText = { field.buffer.append(it) }
        show(field)
        store.set(Slot.X, "ok")
        assertEquals("Inserted X", tap(Slot.X))
        assertEquals("Re: ok", field.buffer.toString())
    }

    @Test
    fun theLowestFieldOfAnotherAppTakesTheText() {
        val top = Field("", top = 100)
        val low = Field("", top = 1500)
        val own = Field("", top = 1700, pkg = service.packageName)
        show(top, low, own)
        store.set(Slot.X, "hi")
        tap(Slot.X)
        assertEquals(listOf("", "hi", ""), listOf(top, low, own).map { it.buffer.toString() })
    }

    @Test
    fun eachFailureShowsItsMessage() {
        assertEquals("Select text, then tap B to save it", tap(Slot.B))
        store.set(Slot.B, "hi")
        assertEquals("Inject failed — focus a text field", tap(Slot.B))
    }
}
