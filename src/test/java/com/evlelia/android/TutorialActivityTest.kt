package com.evlelia.android

import android.content.Intent
import android.provider.Settings
import android.text.Selection
import android.text.Spannable
import android.view.View
import android.widget.TextView
import com.evlelia.android.buttons.Slot
import com.evlelia.android.buttons.SlotStore
import com.evlelia.android.overlay.tapPie
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TutorialActivityTest {
    private val activity = Robolectric.buildActivity(TutorialActivity::class.java).setup().get()
    private val sample: TextView = activity.findViewById(R.id.tutorialSample)
    private val field: TextView = activity.findViewById(R.id.tutorialField)
    private val continueBtn: View = activity.findViewById(R.id.tutorialContinue)

    private fun tap(slot: Slot) = tapPie(activity.findViewById(R.id.tutorialPie), slot)
    private fun select(start: Int, end: Int = sample.text.length) =
        Selection.setSelection(sample.text as Spannable, start, end)
    private fun pass(ms: Long) = ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
    private fun title() = activity.findViewById<TextView>(R.id.tutorialTitle).text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    private fun savePlainToX() { select(0); tap(Slot.X); pass(400) }
    private fun injectX() { tap(Slot.X); pass(400) }
    private fun saveTemplateToY() { select(0); tap(Slot.Y); pass(400) }

    @Test
    fun step0SavesTheSelectionThenShowsTheNextStep() {
        tap(Slot.X)
        assertEquals("Select the sample text first", toast())
        pass(400)
        assertEquals("Save text to a button", title())

        select(0)
        tap(Slot.X)
        assertEquals("Saved to X", toast())
        assertEquals("Select this text, then tap a pie button", SlotStore(activity).get(Slot.X))
        pass(399)
        assertEquals("Save text to a button", title())
        pass(1)
        assertEquals("Inject into a field", title())
    }

    @Test
    fun step1InjectsOnlyTheSavedSlot() {
        savePlainToX()
        tap(Slot.A)
        assertEquals("Tap X — the button you saved", toast())
        assertEquals("", field.text.toString())

        injectX()
        assertEquals("Select this text, then tap a pie button", field.text.toString())
        assertEquals("Save a template", title())
    }

    @Test
    fun step2SavesOnlyASelectionWithThePlaceholder() {
        savePlainToX()
        injectX()
        select(0, 10)
        tap(Slot.Y)
        assertEquals("Select the whole template, including {{ PLACEHOLDER }}", toast())
        pass(400)
        assertEquals("Save a template", title())

        saveTemplateToY()
        assertEquals(sample.text.toString(), SlotStore(activity).get(Slot.Y))
        assertEquals("Fill the template", title())
    }

    @Test
    fun step3FillsThePlaceholderWithTheField() {
        savePlainToX()
        injectX()
        saveTemplateToY()
        field.text = "   "
        tap(Slot.Y)
        assertEquals("Type something in the field first", toast())
        assertEquals(View.GONE, continueBtn.visibility)

        field.text = "Ada"
        tap(Slot.Y)
        assertEquals("Thanks for getting in touch.\n\nAda\n\nTalk soon.", field.text.toString())
        assertEquals(View.VISIBLE, continueBtn.visibility)
    }

    @Test
    fun continueFinishesTheTutorialForLaterLaunchesUnlessForced() {
        savePlainToX()
        injectX()
        saveTemplateToY()
        field.text = "Ada"
        tap(Slot.Y)
        continueBtn.performClick()
        assertTrue(activity.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)

        val later = Robolectric.buildActivity(TutorialActivity::class.java).create().get()
        assertTrue(later.isFinishing)
        assertEquals(MainActivity::class.java.name, shadowOf(later).nextStartedActivity.component?.className)

        val forced = Intent().putExtra(TutorialActivity.EXTRA_FORCE, true)
        assertFalse(Robolectric.buildActivity(TutorialActivity::class.java, forced).create().get().isFinishing)
    }

    @Test
    fun mainScreenOpensAccessibilitySettingsAndReplaysTheTutorial() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.mainOpenAccessibility).performClick()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(main).nextStartedActivity.action)

        main.findViewById<View>(R.id.mainReplayTutorial).performClick()
        val replay = shadowOf(main).nextStartedActivity
        assertEquals(TutorialActivity::class.java.name, replay.component?.className)
        assertTrue(replay.getBooleanExtra(TutorialActivity.EXTRA_FORCE, false))
    }
}
