package app.jalvenex.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Private to this file; equality and hashing compare all four fields.
 */
private data class AddableNode(
    val kind: String,
    val label: String,
    val icon: ImageVector,
    val accent: Color,
)
