package app.jalvenex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Equality and hashing compare all four fields.
 */
internal data class AddableNode(
    val kind: String,
    val label: String,
    val icon: ImageVector,
    val accent: Color,
)
