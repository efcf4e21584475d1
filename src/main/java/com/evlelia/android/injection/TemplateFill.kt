package com.evlelia.android.injection

/** A saved text holding the placeholder is a template: the field's text takes its place. */
object TemplateFill {
    private const val PLACEHOLDER = "{{ PLACEHOLDER }}"

    fun hasPlaceholder(text: String): Boolean = text.contains(PLACEHOLDER)

    fun fill(template: String, value: String): String = template.replace(PLACEHOLDER, value)
}
