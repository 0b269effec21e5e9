/*
 * Defines two availability states, each pairing a display label, API string and colour.
 */
package io.callevan.callcenter

import androidx.compose.ui.graphics.Color

enum class Availability(
    val label: String,
    val apiValue: String,
    val color: Color,
) {
    Online("Online", "online", Color(0xFF137A3D)),
    Offline("Offline", "offline", Color(0xFF6B7280)),
}
