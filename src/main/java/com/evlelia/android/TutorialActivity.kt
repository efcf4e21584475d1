/*
 * Runs a four-step first-run tutorial driven by taps on a PieDiskView. Steps 0 and 2 save the
 * user's selection from a sample TextView into the tapped Slot through SlotStore. Steps 1 and 3
 * read that saved text back into an input field, the last one after passing it through
 * TemplateFill with the field's typed value. The integer step decides both what onPieTap does and
 * what showStep lays out, and advanceSoon moves it forward after a short delay. Each save step
 * remembers its slot, so the following step accepts only that same button. At step 3, Continue
 * marks the tutorial done and opens MainActivity.
 */
package com.evlelia.android

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evlelia.android.buttons.Slot
import com.evlelia.android.buttons.SlotStore
import com.evlelia.android.injection.TemplateFill
import com.evlelia.android.overlay.PieDiskView

/**
 * Guided first-run tutorial with steps for lines + templates, including inject-into-field.
 */
class TutorialActivity : AppCompatActivity() {

    companion object {
        /**
         * Boolean intent extra; when true, the tutorial is shown even after AppPrefs records it as
         * done.
         */
        const val EXTRA_FORCE = "force_tutorial"

        private const val SAMPLE_PLAIN = "Select this text, then tap a pie button"

        /**
         * The selection saved at step 2 must contain this placeholder, so the user has to select
         * across it for TemplateFill.hasPlaceholder to pass.
         */
        private const val SAMPLE_TEMPLATE =
            "Thanks for getting in touch.\n\n{{ PLACEHOLDER }}\n\nTalk soon."
    }

    private lateinit var store: SlotStore
    private lateinit var body: TextView
    private lateinit var sampleScroll: ScrollView
    private lateinit var sample: TextView
    private lateinit var injectPane: LinearLayout
    private lateinit var fieldLayout: TextInputLayout
    private lateinit var field: TextInputEditText
    private lateinit var result: TextView
    private lateinit var title: TextView
    private lateinit var pie: PieDiskView
    private lateinit var continueBtn: MaterialButton

    /**
     * Ranges over 0..3; any other value has no branch in onPieTap or showStep, so pie taps and
     * layout would do nothing.
     */
    private var step = 0
    /**
     * Set only by a successful injectTemplate and cleared by every showStep; it gates the Continue
     * action.
     */
    private var templateFilled = false
    private var plainSlot: Slot? = null
    private var templateSlot: Slot? = null
    /**
     * Allows only one pending advance. A second tap within the delay still runs the current step's
     * handler but schedules nothing more.
     */
    private var advancing = false
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing intent or missing extra compares as not true, so only an explicit true forces
        // the tutorial.
        if (AppPrefs.isTutorialDone(this) &&
            intent?.getBooleanExtra(EXTRA_FORCE, false) != true
        ) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        // The lateinit views below are assigned only on this path; the early return never touches
        // them because the activity finishes.
        setContentView(R.layout.activity_tutorial)
        store = SlotStore(this)

        title = findViewById(R.id.tutorialTitle)
        body = findViewById(R.id.tutorialBody)
        sampleScroll = findViewById(R.id.tutorialSampleScroll)
        sample = findViewById(R.id.tutorialSample)
        injectPane = findViewById(R.id.tutorialInjectPane)
        fieldLayout = findViewById(R.id.tutorialFieldLayout)
        field = findViewById(R.id.tutorialField)
        result = findViewById(R.id.tutorialResult)
        pie = findViewById(R.id.tutorialPie)
        continueBtn = findViewById(R.id.tutorialContinue)

        pie.onSectorTap = { slot -> onPieTap(slot) }

        continueBtn.setOnClickListener {
            // The button is also hidden outside this state, but the check keeps a stray click from
            // finishing early.
            if (step == 3 && templateFilled) {
                AppPrefs.setTutorialDone(this)
                startActivity(Intent(this, MainActivity::class.java))
                finish()
            }
        }

        showStep()
    }

    private fun onPieTap(slot: Slot) {
        when (step) {
            0 -> assignSelection(slot, isPlain = true)
            1 -> injectPlain(slot)
            2 -> assignSelection(slot, isPlain = false)
            3 -> injectTemplate(slot)
        }
    }

    private fun assignSelection(slot: Slot, isPlain: Boolean) {
        val start = sample.selectionStart
        val end = sample.selectionEnd
        // selectionStart is -1 when nothing is selected, and start equal to end is only a caret,
        // so both are rejected.
        if (start < 0 || end <= start) {
            Toast.makeText(this, "Select the sample text first", Toast.LENGTH_SHORT).show()
            return
        }
        // "\r\n" is replaced first so each Windows line break becomes one "\n" rather than two.
        val text = sample.text.subSequence(start, end).toString()
            .replace("\r\n", "\n").replace('\r', '\n')
        if (isPlain) {
            plainSlot = slot
        } else {
            // On rejection nothing is stored and step stays at 2, so the user can reselect and tap
            // again.
            if (!TemplateFill.hasPlaceholder(text)) {
                Toast.makeText(
                    this,
                    "Select the whole template, including {{ PLACEHOLDER }}",
                    Toast.LENGTH_LONG,
                ).show()
                return
            }
            templateSlot = slot
        }
        // Saving before advancing is what lets injectPlain and injectTemplate read the text back
        // from the store.
        store.set(slot, text)
        Toast.makeText(this, "Saved to ${slot.name}", Toast.LENGTH_SHORT).show()
        // Yields 1 after step 0 and 3 after step 2.
        advanceSoon(step + 1)
    }

    private fun injectPlain(slot: Slot) {
        val expected = plainSlot ?: run {
            Toast.makeText(this, "Assign a button on the previous step first", Toast.LENGTH_SHORT).show()
            return
        }
        // Any other slot is refused, even one holding text from earlier use, so the lesson uses
        // the button just saved.
        if (slot != expected) {
            Toast.makeText(this, "Tap ${expected.name} — the button you saved", Toast.LENGTH_SHORT).show()
            return
        }
        val text = store.get(slot)
        field.requestFocus()
        field.setText(text)
        // Puts the caret after the inserted text.
        field.setSelection(text.length)
        Toast.makeText(this, "Inserted ${slot.name}", Toast.LENGTH_SHORT).show()
        advanceSoon(2)
    }

    private fun injectTemplate(slot: Slot) {
        // Once filled, further taps only remind the user, so the filled message is not overwritten
        // by a second fill.
        if (templateFilled) {
            Toast.makeText(this, "Looks good — tap Continue when ready", Toast.LENGTH_SHORT).show()
            return
        }
        val expected = templateSlot ?: run {
            Toast.makeText(this, "Assign the template button first", Toast.LENGTH_SHORT).show()
            return
        }
        if (slot != expected) {
            Toast.makeText(this, "Tap ${expected.name} — your template button", Toast.LENGTH_SHORT).show()
            return
        }
        // Whitespace-only input trims to empty and is refused.
        val fill = field.text?.toString()?.trim().orEmpty()
        if (fill.isEmpty()) {
            Toast.makeText(this, "Type something in the field first", Toast.LENGTH_SHORT).show()
            field.requestFocus()
            return
        }
        val template = store.get(slot)
        val filled = TemplateFill.fill(template, fill)
        // The filled template can contain line breaks, so the field switches to multi-line here;
        // setFieldSingleLine reverts this when step 1 or 3 is shown.
        field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        field.minLines = 4
        field.isSingleLine = false
        field.setText(filled)
        field.setSelection(filled.length)
        fieldLayout.hint = "Your filled message"
        result.visibility = View.GONE
        templateFilled = true
        continueBtn.visibility = View.VISIBLE
        continueBtn.isEnabled = true
        Toast.makeText(this, "{{ PLACEHOLDER }} → your text", Toast.LENGTH_SHORT).show()
    }

    /**
     * Delays the step change by 400 ms so the result of the tap is visible before the screen is
     * rebuilt.
     */
    private fun advanceSoon(next: Int) {
        if (advancing) return
        advancing = true
        mainHandler.postDelayed({
            step = next
            advancing = false
            showStep()
        }, 400)
    }

    private fun showStep() {
        continueBtn.visibility = View.GONE
        // Every step starts with Continue hidden and the template unfilled.
        templateFilled = false
        when (step) {
            0 -> {
                title.text = "Save text to a button"
                body.text =
                    "Long-press the sample to select it, then tap a pie slice (X / Y / A / B)."
                showSample(SAMPLE_PLAIN)
                hideInject()
            }
            1 -> {
                title.text = "Inject into a field"
                body.text =
                    "Focus the field, then tap the same pie button. Continues as soon as the text appears."
                hideSample()
                setFieldSingleLine()
                showInject("Focus here, then tap your button")
                // Clears any text left from an earlier step before the user injects.
                field.setText("")
                field.requestFocus()
            }
            2 -> {
                title.text = "Save a template"
                body.text =
                    "Select the whole message — including {{ PLACEHOLDER }} — then tap a pie slice to save it."
                showSample(SAMPLE_TEMPLATE)
                hideInject()
            }
            3 -> {
                title.text = "Fill the template"
                body.text =
                    "Type anything below, then tap your template button. {{ PLACEHOLDER }} becomes your text — then tap Continue."
                hideSample()
                setFieldSingleLine()
                showInject("Type a fill-in value")
                field.setText("")
                result.visibility = View.GONE
                continueBtn.visibility = View.GONE
                field.requestFocus()
            }
        }
    }

    private fun setFieldSingleLine() {
        field.isSingleLine = true
        field.minLines = 1
        field.maxLines = 1
        field.inputType = InputType.TYPE_CLASS_TEXT
        field.imeOptions = EditorInfo.IME_ACTION_DONE
    }

    private fun showSample(text: String) {
        sampleScroll.visibility = View.VISIBLE
        // A spannable buffer lets the sample hold a selection, whose offsets assignSelection
        // reads.
        sample.setText(text, TextView.BufferType.SPANNABLE)
    }

    private fun hideSample() {
        sampleScroll.visibility = View.GONE
    }

    private fun showInject(hint: String) {
        injectPane.visibility = View.VISIBLE
        fieldLayout.hint = hint
        result.visibility = View.GONE
        // Also clears leftover result text so a reused pane starts empty.
        result.text = ""
    }

    private fun hideInject() {
        injectPane.visibility = View.GONE
    }
}
