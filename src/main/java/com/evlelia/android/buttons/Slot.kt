package com.evlelia.android.buttons

/** The four pie buttons. */
enum class Slot { X, Y, A, B }
