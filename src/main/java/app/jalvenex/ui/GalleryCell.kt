package app.jalvenex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.jalvenex.model.Photo
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChrome
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorStage
import app.jalvenex.ui.theme.colorText
import app.jalvenex.ui.theme.jalvenexTypography

/**
 * One gallery cell: the graded thumb (else the preview, which is stored in GL orientation and is
 * flipped back here), the name, the selected state and a remove control.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun GalleryCell(
    photo: Photo,
    thumb: Bitmap?,
    isSelecting: Boolean,
    isSelected: Boolean,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    onRemove: () -> Unit,
) {
    val shape = RoundedCornerShape(4.dp)
    Box(
        modifier = Modifier
            .padding(3.dp)
            .aspectRatio(1f)
            .clip(shape)
            .background(colorChrome)
            .border(if (isSelected) 2.dp else 1.dp, if (isSelected) colorAmber else colorChromeHi, shape)
            .semantics { contentDescription = photo.name; selected = isSelected }
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
    ) {
        val image = thumb ?: photo.preview
        if (image != null) {
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize().graphicsLayer { if (thumb == null) scaleY = -1f },
            )
        }
        Text(
            text = photo.name.uppercase(),
            style = jalvenexTypography.labelSmall, fontSize = 7.sp, color = colorText, maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth().background(colorStage.copy(alpha = 0.6f))
                .padding(horizontal = 4.dp, vertical = 2.dp),
        )
        if (isSelecting) {
            Text(
                text = if (isSelected) "●" else "○", color = colorAmber,
                modifier = Modifier.align(Alignment.TopStart).padding(4.dp),
            )
        }
        IconButton(onClick = onRemove, modifier = Modifier.align(Alignment.TopEnd).size(24.dp)) {
            Icon(Icons.Default.Close, contentDescription = "Remove ${photo.name}", tint = colorText)
        }
    }
}
