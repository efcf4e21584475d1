/*
 * Handles a tap on a stored slot through the accessibility service. If text is selected, the
 * selection is saved to the slot; otherwise the slot's text is written into an editable field.
 * `handleSlotTap` reads the selection first, from the focused node or else from a walk of the
 * active window. Failing that, it loads the stored value, may fill its placeholder from the
 * focused field, and hands it to `inject`. `inject` tries set-text and clipboard paste on scored
 * candidate nodes, and every node obtained along the way is recycled once it is finished with.
 */
package com.evlelia.android.injection

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Rect
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import android.view.accessibility.AccessibilityNodeInfo
import com.evlelia.android.accessibility.EvleLiaAccessibilityService
import com.evlelia.android.buttons.Slot
import com.evlelia.android.buttons.SlotStore
import kotlin.collections.ArrayDeque

/**
 * Tap rule:
 * - Selection exists → save to the tapped slot (multiline preserved via clipboard copy).
 * - No selection → inject. If the stored value contains a placeholder and the focused field has text,
 *   the value is filled with that text before injecting.
 */
class AccessibilityTextInjector(
    private val serviceProvider: () -> EvleLiaAccessibilityService? = { EvleLiaAccessibilityService.instance },
) {
    // Outcome of one tap: `Assigned` when a selection was saved, `Injected` when text reached a
    // field, and `Error` with a message meant for the user otherwise.
    sealed class HandleResult {
        data class Assigned(val slot: Slot, val text: String) : HandleResult()
        data class Injected(val slot: Slot, val text: String) : HandleResult()
        data class Error(val message: String) : HandleResult()
    }

    // Returns `Error` at once when no service instance exists. A non-empty selection always wins
    // over injection, so tapping with text selected overwrites the slot instead of typing into the
    // field.
    fun handleSlotTap(slot: Slot): HandleResult {
        val service = serviceProvider()
            ?: return HandleResult.Error("Enable Accessibility first")
        // A new `SlotStore` is built on every tap from the current service, so nothing is cached
        // between taps.
        val store = SlotStore(service)

        val selected = readSelection(service)
        if (!selected.isNullOrEmpty()) {
            store.set(slot, selected)
            Log.i(TAG, "Assigned ${selected.length} chars to slot=${slot.name} nl=${selected.count { c -> c == '\n' }}")
            return HandleResult.Assigned(slot, selected)
        }

        val stored = store.get(slot)
        // A blank stored value, including one made only of spaces or line breaks, is treated as an
        // empty slot and nothing is injected.
        if (stored.isBlank()) {
            return HandleResult.Error("Select text, then tap ${slot.name} to save it")
        }

        val focusedText = readFocusedText(service)
        // The placeholder is filled only when the focused field holds non-blank text. For example,
        // a template with a placeholder plus a field holding "Bob" is filled with "Bob", while an
        // empty field leaves the template unchanged.
        val toInject =
            if (!TemplateFill.hasPlaceholder(stored)) {
                stored
            } else if (!focusedText.isNullOrBlank()) {
                TemplateFill.fill(stored, focusedText)
            } else {
                stored
            }

        return if (inject(service, toInject)) {
            HandleResult.Injected(slot, toInject)
        } else {
            HandleResult.Error("Inject failed — focus a text field")
        }
    }

    // Prefers input focus over accessibility focus. It returns null for non-editable nodes, so a
    // focused button's label never fills a template.
    private fun readFocusedText(service: EvleLiaAccessibilityService): String? {
        val node = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            ?: service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
            ?: return null
        return try {
            // A class name containing "EditText" counts even when `isEditable` is false. The
            // comparison here is case-sensitive, unlike the one in `collectEditables`.
            if (node.isEditable || node.className?.toString()?.contains("EditText") == true) {
                normalizeNewlines(node.text?.toString())
            } else null
        } finally {
            node.recycle()
        }
    }

    // The focused node is recycled before the tree fallback runs, so the two searches never hold
    // each other's nodes.
    private fun readSelection(service: EvleLiaAccessibilityService): String? {
        val focused = service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
            ?: service.findFocus(AccessibilityNodeInfo.FOCUS_ACCESSIBILITY)
        if (focused != null) {
            try {
                val fromNode = selectionPreservingNewlines(service, focused)
                if (fromNode != null) return fromNode
            } finally {
                focused.recycle()
            }
        }
        // Used when no node is focused, or when the focused node has no usable selection.
        val root = service.rootInActiveWindow ?: return null
        return try {
            findSelectionInTree(service, root)
        } finally {
            root.recycle()
        }
    }

    // Breadth-first walk that stops at the first focused or accessibility-focused node with a
    // selection. The root is copied with `obtain` because the caller recycles the original in its
    // own `finally`.
    private fun findSelectionInTree(service: EvleLiaAccessibilityService, root: AccessibilityNodeInfo): String? {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(AccessibilityNodeInfo.obtain(root))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            try {
                if (node.isFocused || node.isAccessibilityFocused) {
                    // On a hit, the nodes still queued are recycled before returning, and the
                    // current node is released by the `finally` below.
                    selectionPreservingNewlines(service, node)?.let { found ->
                        queue.forEach { it.recycle() }
                        return found
                    }
                }
                for (i in 0 until node.childCount) {
                    node.getChild(i)?.let { queue.add(it) }
                }
            } finally {
                node.recycle()
            }
        }
        return null
    }

    /**
     * Copy the active selection to the clipboard and read it back, then compare with the node
     * substring and keep the one with more line breaks. The clipboard counts only when it holds
     * the node's selection apart from white space, so a stale clip is never saved.
     */
    private fun selectionPreservingNewlines(
        service: EvleLiaAccessibilityService,
        node: AccessibilityNodeInfo,
    ): String? {
        // Checking the selection range first avoids firing `ACTION_COPY`, which changes the
        // clipboard, when nothing is selected.
        if (!hasNonEmptySelection(node)) return null
        val fromNode = selectionOf(node)
        // The clip is trusted only if it matches the node substring once white space is removed.
        // For example, "a\nb" from the clipboard matches a node substring "a b", but a leftover
        // clip "xyz" does not. With no node substring, any clip is accepted.
        val fromClipboard = copySelectionToClipboard(service, node)?.takeIf {
            fromNode == null || it.filterNot(Char::isWhitespace) == fromNode.filterNot(Char::isWhitespace)
        }
        val best = pickRicher(fromClipboard, fromNode) ?: return null
        return normalizeNewlines(best)
    }

    private fun hasNonEmptySelection(node: AccessibilityNodeInfo): Boolean {
        val start = node.textSelectionStart
        val end = node.textSelectionEnd
        // Start may be greater than end, since the selection direction is not assumed here. Equal
        // values mean a bare cursor.
        return start >= 0 && end >= 0 && start != end
    }

    private fun selectionOf(node: AccessibilityNodeInfo): String? {
        val full = node.text?.toString() ?: return null
        if (full.isEmpty()) return null
        val start = node.textSelectionStart
        val end = node.textSelectionEnd
        if (start < 0 || end < 0 || start == end) return null
        // Indexes are clamped to the text length before slicing. For example, with "abc", start 5
        // and end 1 become 3 and 1, giving "bc".
        val a = start.coerceIn(0, full.length)
        val b = end.coerceIn(0, full.length)
        if (a == b) return null
        return full.substring(minOf(a, b), maxOf(a, b))
    }

    private fun copySelectionToClipboard(
        service: EvleLiaAccessibilityService,
        node: AccessibilityNodeInfo,
    ): String? {
        return try {
            val cm = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // One retry after 40 ms. A second failure returns null and leaves only the node
            // substring in play.
            if (!node.performAction(AccessibilityNodeInfo.ACTION_COPY)) {
                SystemClock.sleep(40)
                if (!node.performAction(AccessibilityNodeInfo.ACTION_COPY)) return null
            }
            // Short pause so the copy can land before the clipboard is read.
            SystemClock.sleep(40)
            val clip = cm.primaryClip ?: return null
            if (clip.itemCount <= 0) return null
            val item = clip.getItemAt(0) ?: return null
            (item.coerceToText(service) ?: return null).toString().takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            Log.w(TAG, "copy selection failed", e)
            null
        }
    }

    // The candidate with more line-break characters wins, then the longer one, and `a` on a full
    // tie. For example, "a\nb" beats "a b" (1 break against 0), and a null or empty side yields
    // the other.
    private fun pickRicher(a: String?, b: String?): String? {
        if (a.isNullOrEmpty()) return b
        if (b.isNullOrEmpty()) return a
        val nlA = a.count { it == '\n' || it == '\r' }
        val nlB = b.count { it == '\n' || it == '\r' }
        return when {
            nlA > nlB -> a
            nlB > nlA -> b
            a.length >= b.length -> a
            else -> b
        }
    }

    // Candidates arrive already sorted by `score`, and each is tried in turn until one verifies.
    // Each node is recycled after its attempt.
    private fun inject(service: EvleLiaAccessibilityService, text: String): Boolean {
        val candidates = findEditableCandidates(service)
        if (candidates.isEmpty()) {
            Log.w(TAG, "No editable candidates")
            return false
        }
        // Set-text can flatten or reject line breaks in some fields, so multiline text tries paste
        // first. Single-line text tries set-text twice (the second after an 80 ms refresh) before
        // falling back to paste.
        val wantsNewlines = text.contains('\n')
        for ((index, node) in candidates.withIndex()) {
            try {
                node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
                node.refresh()
                val injected =
                    if (wantsNewlines) {
                        pasteText(service, node, text) || setTextAndVerify(node, text)
                    } else {
                        setTextAndVerify(node, text)
                            || run {
                                SystemClock.sleep(80)
                                node.refresh()
                                setTextAndVerify(node, text)
                            }
                            || pasteText(service, node, text)
                    }
                if (injected) {
                    // The current node is released by `finally`, so only the untried later
                    // candidates need recycling here.
                    candidates.drop(index + 1).forEach { it.recycle() }
                    return true
                }
            } finally {
                node.recycle()
            }
        }
        return false
    }

    // Success is judged by reading the field back, not by the action's return value alone.
    private fun setTextAndVerify(node: AccessibilityNodeInfo, text: String): Boolean {
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, text)
        val performed = node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
        node.refresh()
        val applied = normalizeNewlines(node.text?.toString()).orEmpty()
        val expected = normalizeNewlines(text).orEmpty()
        return when {
            textsMatch(applied, expected) -> true
            // Accepts a field that now contains the text among other content, but only if the
            // action reported success. For example, "Hi Bob" applied for "Bob" passes when
            // `performed` is true.
            performed && applied.contains(expected) -> true
            else -> false
        }
    }

    // Replaces the user's clipboard with the text, selects the whole field, then pastes. Existing
    // field content is therefore replaced rather than appended to.
    private fun pasteText(
        service: EvleLiaAccessibilityService,
        node: AccessibilityNodeInfo,
        text: String,
    ): Boolean {
        return try {
            val cm = service.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("evlelia", text))
            node.performAction(AccessibilityNodeInfo.ACTION_FOCUS)
            node.refresh()
            // A null text is taken as length 0, so the selection becomes an empty range at the
            // start.
            val totalLen = node.text?.length ?: 0
            val selectAll = Bundle().apply {
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, 0)
                putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, totalLen)
            }
            node.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, selectAll)
            val before = normalizeNewlines(node.text?.toString()).orEmpty()
            val expected = normalizeNewlines(text).orEmpty()
            var pasteAction = node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
            if (!pasteAction) {
                SystemClock.sleep(80)
                pasteAction = node.performAction(AccessibilityNodeInfo.ACTION_PASTE)
            }
            node.refresh()
            val afterText = normalizeNewlines(node.text?.toString()).orEmpty()
            when {
                textsMatch(afterText, expected) -> true
                // A field ending with the text counts as success even if select-all failed and the
                // old content stayed in front.
                afterText.endsWith(expected) -> true
                // Containing the text counts only when the paste reported success and the field
                // actually changed, so a field that already held the text is not mistaken for a
                // paste.
                pasteAction && afterText != before && afterText.contains(expected) -> true
                else -> false
            }
        } catch (e: Exception) {
            Log.w(TAG, "paste failed", e)
            false
        }
    }

    // Also compares after turning CRLF into LF. Callers pass normalized strings, so the second
    // test rarely adds anything.
    private fun textsMatch(a: String, b: String): Boolean =
        a == b || a.replace("\r\n", "\n") == b.replace("\r\n", "\n")

    /** Stores and compares line breaks as \n. */
    private fun normalizeNewlines(text: String?): String? =
        text?.replace("\r\n", "\n")?.replace('\r', '\n')

    // Gathers the input-focused node first, then every editable node in other apps' windows and in
    // the active window. Duplicates are then dropped.
    private fun findEditableCandidates(service: EvleLiaAccessibilityService): List<AccessibilityNodeInfo> {
        val candidates = mutableListOf<AccessibilityNodeInfo>()

        service.findFocus(AccessibilityNodeInfo.FOCUS_INPUT)?.let { focus ->
            if (focus.isEditable || focus.className?.toString()?.contains("EditText") == true) {
                candidates.add(focus)
            } else {
                focus.recycle()
            }
        }

        val roots = mutableListOf<AccessibilityNodeInfo>()
        try {
            service.windows?.forEach { window ->
                val root = window.root ?: return@forEach
                // Windows belonging to this app's own package are skipped, so its own UI is never
                // a target.
                if (root.packageName?.toString().orEmpty() == service.packageName) {
                    root.recycle()
                    return@forEach
                }
                roots.add(root)
            }
        } catch (e: Exception) {
            Log.w(TAG, "windows failed", e)
        }
        // The active window root is added even when `windows` already listed it. Duplicate fields
        // this produces are removed by the key filter below.
        service.rootInActiveWindow?.let { root ->
            if (root.packageName?.toString().orEmpty() == service.packageName) root.recycle()
            else roots.add(root)
        }

        for (root in roots) {
            try {
                collectEditables(root, candidates)
            } finally {
                root.recycle()
            }
        }

        // Two nodes with the same class, view id and screen bounds count as one, because the
        // focused node and the tree walk can both yield the same field; the dropped copies are
        // recycled. Higher scores are tried first.
        val keys = HashSet<String>()
        return candidates
            .filter { keys.add(nodeKey(it)) || run { it.recycle(); false } }
            .sortedByDescending { score(it) }
    }

    // Adds `obtain` copies of matching nodes, so they stay valid after the walk recycles the
    // originals. Here "EditText" is matched ignoring case.
    private fun collectEditables(root: AccessibilityNodeInfo, out: MutableList<AccessibilityNodeInfo>) {
        val queue = ArrayDeque<AccessibilityNodeInfo>()
        queue.add(AccessibilityNodeInfo.obtain(root))
        while (queue.isNotEmpty()) {
            val node = queue.removeFirst()
            try {
                val className = node.className?.toString().orEmpty()
                if (node.isEditable || className.contains("EditText", ignoreCase = true)) {
                    out.add(AccessibilityNodeInfo.obtain(node))
                }
                for (i in 0 until node.childCount) node.getChild(i)?.let { queue.add(it) }
            } finally {
                node.recycle()
            }
        }
    }

    // Bounds are included so that two fields of the same class and id at different positions stay
    // distinct.
    private fun nodeKey(node: AccessibilityNodeInfo): String {
        val r = Rect()
        node.getBoundsInScreen(r)
        return "${node.className}|${node.viewIdResourceName}|$r"
    }

    // Starts from the bottom edge, so lower fields rank higher. For example, a focused editable
    // field with bottom 1800 scores 1800+5000+1000=7800, while an unfocused editable field at top
    // 50 with bottom 150 scores 150+1000−1000=150.
    private fun score(node: AccessibilityNodeInfo): Int {
        val r = Rect()
        node.getBoundsInScreen(r)
        var s = r.bottom
        if (node.isFocused) s += 5000
        if (node.isEditable) s += 1000
        if (node.className?.toString()?.contains("EditTextBoldCursor") == true) s += 2000
        if (r.top < 200) s -= 1000
        return s
    }

    companion object {
        /**
         * Shared log tag for every message in this class.
         */
        private const val TAG = "EvleLia"
    }
}
