/*
 * Renders a modal bottom sheet that either shows export progress or lets the user pick export
 * options and save a named recipe, and hands every choice to the caller through callbacks. All
 * option choices live in remembered local state declared at the top of ExportSheet. The sheet
 * switches between its two views only on whether exportProgress is negative. Nothing is exported
 * or saved here: the export button passes crop ratio, quality, batch flag, resolution flag and
 * format to onExportClick, and the save button passes a trimmed name to onSaveRecipe. The caller
 * drives the progress view by updating exportProgress, exportStatus and exportFailed.
 */
package app.jalvenex.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.jalvenex.model.Photo
import app.jalvenex.ui.theme.jalvenexTypography
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChrome
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorMuted
import app.jalvenex.ui.theme.colorStage
import app.jalvenex.ui.theme.colorTeal
import app.jalvenex.ui.theme.colorText

/**
 * Stateful composable: the caller supplies only progress and status values and receives choices
 * through callbacks. It never reads option values back from the caller. exportProgress acts as a
 * mode switch: any negative value shows the options view, and 0 or more shows the progress view.
 * exportStatus is shown in both views, and exportFailed only changes the banner colour in the
 * options view. onExportClick takes its arguments by position: crop ratio id, quality, exportAll,
 * fullResolution, format. The two Booleans have the same type, so swapping them at a call site
 * still compiles but changes the export.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ExportSheet(
    photo: Photo?,
    exportProgress: Int,
    exportStatus: String,
    exportFailed: Boolean,
    onExportClick: (String, Int, Boolean, Boolean, String) -> Unit,
    onSaveRecipe: (String) -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // These states are declared above the progress/options branch, so a round trip through the
    // progress view keeps the user's choices. remember keeps them across recompositions only; once
    // ExportSheet leaves composition, for example when the caller stops showing it, they go back
    // to these defaults. cropRatio holds one of the ids from the ratios list further down, not the
    // visible label.
    var cropRatio by remember { mutableStateOf("original") }
    // Starts at 95 inside the slider's 50 to 100 range. It is a Float because Slider works in
    // floats, and it is truncated with toInt() both for display and when passed out.
    var quality by remember { mutableFloatStateOf(95f) }
    // false means the current photo only and true means batch export. Besides the target cards, it
    // also sets the main button's label.
    var exportAll by remember { mutableStateOf(false) }
    // Drives both the switch position and the two caption lines that describe the chosen size.
    var fullResolution by remember { mutableStateOf(false) }
    // Holds "jpeg" or "png". These ids are passed to onExportClick unchanged and also decide
    // whether the quality slider is shown.
    var format by remember { mutableStateOf("jpeg") }
    // Bound to the recipe text field. It is cleared after a successful save, so the field is empty
    // for the next name.
    var recipeName by remember { mutableStateOf("") }
    // Controls the confirmation line under the recipe row. It becomes true on save and false again
    // as soon as the name is edited.
    var recipeSaved by remember { mutableStateOf(false) }

    // Swiping down or tapping outside calls onDismiss. Whether the sheet actually closes depends
    // on the caller removing ExportSheet from composition.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        modifier = modifier,
        containerColor = colorChrome,
        dragHandle = { BottomSheetDefaults.DragHandle(color = colorChromeHi) }
    ) {
        // spacedBy(20.dp) puts a gap between every direct child, including before the trailing
        // Spacer. The header and every section below are therefore evenly spaced without padding
        // on each one.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp)
        ) {
            Text(
                text = "EXPORT SETTINGS",
                color = colorAmber,
                style = jalvenexTypography.labelSmall
            )

            // Any value of 0 or more switches the whole body to progress mode. The option
            // controls, the export button and the recipe row are then not composed, so a second
            // export cannot start from this sheet while one is running.
            if (exportProgress >= 0) {
                // Progress View
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The status text is shown uppercased in both views. The caller can pass any
                    // casing.
                    Text(
                        text = exportStatus.uppercase(),
                        color = colorText,
                        style = jalvenexTypography.bodyMedium
                    )
                    // Converts a percentage to the 0 to 1 fraction LinearProgressIndicator
                    // expects, for example 42 becomes 0.42. The lambda form lets the indicator
                    // read the value when it draws.
                    LinearProgressIndicator(
                        progress = { exportProgress / 100f },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp),
                        color = colorTeal,
                        trackColor = colorChromeHi
                    )
                    // Shows the raw integer, so the caller is expected to keep exportProgress
                    // within 0 to 100 for the label and the bar to agree.
                    Text(
                        text = "${exportProgress}%",
                        color = colorMuted,
                        style = jalvenexTypography.labelSmall
                    )
                }
            } else {
                // Options View
                if (exportStatus.isNotBlank()) {
                    // A non-blank status left over after progress returns to a negative value
                    // becomes a banner: amber border and text when exportFailed is true, teal
                    // otherwise. A blank or whitespace-only status hides the banner entirely.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(4.dp),
                        color = colorChromeHi,
                        border = BorderStroke(1.dp, if (exportFailed) colorAmber else colorTeal)
                    ) {
                        // Uses the same exportFailed test as the border so the frame and text
                        // colour always match.
                        Text(
                            text = exportStatus.uppercase(),
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                            color = if (exportFailed) colorAmber else colorTeal,
                            fontSize = 9.sp,
                            style = jalvenexTypography.labelSmall
                        )
                    }
                }

                // Export Target (single vs batch)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Selecting "this photo" sets exportAll to false. The amber border and lighter
                    // container mark the active card. border comes before clip and clickable so
                    // the outline is drawn and the ripple is clipped to the same 4dp rounded
                    // shape.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .border(
                                1.dp,
                                if (!exportAll) colorAmber else Color.Transparent,
                                RoundedCornerShape(4.dp)
                            )
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { exportAll = false },
                        colors = CardDefaults.cardColors(
                            containerColor = if (!exportAll) colorChromeHi else colorStage
                        )
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "THIS PHOTO",
                                fontSize = 9.sp,
                                style = jalvenexTypography.labelSmall
                            )
                        }
                    }

                    // Mirror of the single-photo card with every condition inverted. Exactly one
                    // of the two cards is highlighted at any time, because both read the single
                    // exportAll flag.
                    Card(
                        modifier = Modifier
                            .weight(1f)
                            .height(44.dp)
                            .border(
                                1.dp,
                                if (exportAll) colorAmber else Color.Transparent,
                                RoundedCornerShape(4.dp)
                            )
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { exportAll = true },
                        colors = CardDefaults.cardColors(
                            containerColor = if (exportAll) colorChromeHi else colorStage
                        )
                    ) {
                        Box(
                            modifier = Modifier.fillMaxSize(),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                text = "ALL PHOTOS",
                                fontSize = 9.sp,
                                style = jalvenexTypography.labelSmall
                            )
                        }
                    }
                }

                // Crop Ratio
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The crop ratio is sent to onExportClick as a plain string id. No cropping
                    // happens in this composable.
                    Text(
                        text = "SOCIAL CROP RATIO",
                        color = colorMuted,
                        fontSize = 9.sp,
                        style = jalvenexTypography.labelSmall
                    )
                    // Each ratio card gets weight(1f), so the four options split the row width
                    // equally after the 8dp gaps.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top
                    ) {
                        // Pairs of id and label. The id ("original", "1:1", "4:5", "9:16") is what
                        // gets stored and passed out, and the label is only displayed. "original"
                        // differs between the two, so adding an entry must keep the id the caller
                        // understands.
                        val ratios = listOf(
                            "original" to "ORIGINAL",
                            "1:1" to "1:1",
                            "4:5" to "4:5",
                            "9:16" to "9:16"
                        )
                        // isSelected compares the stored id with each entry. Because ids are
                        // distinct, at most one card is highlighted, and the default "original"
                        // highlights the first card.
                        ratios.forEach { (id, label) ->
                            val isSelected = cropRatio == id
                            // The selected ratio gets a teal border and a lighter fill, and the
                            // others keep a faint chromeHi border. Tapping a card only replaces
                            // cropRatio, so tapping the current choice again changes nothing.
                            Card(
                                modifier = Modifier
                                    .weight(1f)
                                    .height(36.dp)
                                    .border(
                                        1.dp,
                                        if (isSelected) colorTeal else colorChromeHi,
                                        RoundedCornerShape(4.dp)
                                    )
                                    .clip(RoundedCornerShape(4.dp))
                                    .clickable { cropRatio = id },
                                colors = CardDefaults.cardColors(
                                    containerColor = if (isSelected) colorChromeHi else colorChrome
                                )
                            ) {
                                Box(
                                    modifier = Modifier.fillMaxSize(),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Text(
                                        text = label,
                                        fontSize = 9.sp,
                                        style = jalvenexTypography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }

                // Resolution toggle
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(44.dp)
                        .border(1.dp, colorChromeHi, RoundedCornerShape(4.dp))
                        .padding(horizontal = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The two captions change with fullResolution: "WEB EXPORT / FAST, SHARE-SAFE
                    // SIZE" when it is off and "FULL RESOLUTION / ORIGINAL RAW SIZE" when it is
                    // on. The value is passed to the caller as the fourth export argument.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(2.dp)
                    ) {
                        Text(
                            text = if (fullResolution) "FULL RESOLUTION" else "WEB EXPORT",
                            color = colorText,
                            fontSize = 9.sp,
                            style = jalvenexTypography.labelSmall
                        )
                        Text(
                            text = if (fullResolution) "ORIGINAL RAW SIZE" else "FAST, SHARE-SAFE SIZE",
                            color = colorMuted,
                            fontSize = 8.sp,
                            style = jalvenexTypography.labelSmall
                        )
                    }
                    // Flipping the switch writes straight into fullResolution, which recomposes
                    // the captions above it.
                    Switch(
                        checked = fullResolution,
                        onCheckedChange = { fullResolution = it },
                        colors = SwitchDefaults.colors(
                            checkedThumbColor = colorAmber,
                            checkedTrackColor = colorChromeHi,
                            uncheckedThumbColor = colorMuted,
                            uncheckedTrackColor = colorStage
                        )
                    )
                }

                // Export format: JPEG (keeps EXIF) or lossless PNG
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(16.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Two equal-width cards, one for each supported format. The id string chosen
                    // here is compared against "jpeg" below to show or hide the quality slider.
                    listOf("jpeg" to "JPEG", "png" to "PNG").forEach { (id, label) ->
                        val selected = format == id
                        // Same selection style as the export-target cards: amber border and
                        // lighter fill for the chosen format.
                        Card(
                            modifier = Modifier
                                .weight(1f)
                                .height(44.dp)
                                .border(
                                    1.dp,
                                    if (selected) colorAmber else Color.Transparent,
                                    RoundedCornerShape(4.dp)
                                )
                                .clip(RoundedCornerShape(4.dp))
                                .clickable { format = id },
                            colors = CardDefaults.cardColors(
                                containerColor = if (selected) colorChromeHi else colorStage
                            )
                        ) {
                            Box(
                                modifier = Modifier.fillMaxSize(),
                                contentAlignment = Alignment.Center
                            ) {
                                Column(
                                    horizontalAlignment = Alignment.CenterHorizontally,
                                    verticalArrangement = Arrangement.Top
                                ) {
                                    Text(
                                        text = label,
                                        color = colorText,
                                        fontSize = 10.sp,
                                        style = jalvenexTypography.labelSmall
                                    )
                                    // The sub-caption is chosen by id, not by label. Any id other
                                    // than "jpeg" shows "LOSSLESS".
                                    Text(
                                        text = if (id == "jpeg") "KEEPS EXIF" else "LOSSLESS",
                                        color = colorMuted,
                                        fontSize = 7.sp,
                                        style = jalvenexTypography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }

                // Quality Slider (JPEG output only)
                if (format == "jpeg") {
                    // Only composed while format is "jpeg". The quality state stays in memory
                    // while PNG is selected, and onExportClick still receives that quality value
                    // for PNG exports.
                    Column(
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.Top
                        ) {
                            Text(
                                text = "JPEG EXPORT QUALITY",
                                color = colorMuted,
                                fontSize = 9.sp,
                                style = jalvenexTypography.labelSmall
                            )
                            // Truncates the same way as the value sent on export. For example, a
                            // slider position of 87.9 displays "87%" and exports 87.
                            Text(
                                text = "${quality.toInt()}%",
                                color = colorAmber,
                                fontSize = 9.sp,
                                style = jalvenexTypography.labelSmall
                            )
                        }
                        // valueRange keeps quality between 50 and 100. There are no steps, so any
                        // float in that range can be stored.
                        Slider(
                            value = quality,
                            onValueChange = { quality = it },
                            valueRange = 50f..100f,
                            colors = SliderDefaults.colors(
                                thumbColor = colorAmber,
                                activeTrackColor = colorAmber,
                                inactiveTrackColor = colorChromeHi
                            )
                        )
                    }
                }

                // Export Action Button
                Button(
                    onClick = {
                        onExportClick(cropRatio, quality.toInt(), exportAll, fullResolution, format)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    shape = RoundedCornerShape(4.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = colorAmber,
                        contentColor = colorStage
                    )
                ) {
                    // The label follows exportAll. The button itself always calls onExportClick
                    // with the current five values, whichever target is chosen.
                    Text(
                        text = if (exportAll) "PROCESS BATCH EXPORT" else "EXPORT IMAGE",
                        fontSize = 11.sp,
                        style = jalvenexTypography.labelSmall
                    )
                }

                // Separates the export controls from the recipe section.
                HorizontalDivider(thickness = 1.dp, color = colorChromeHi)

                // Save recipe
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The recipe section only collects a name. What a recipe contains is decided
                    // by the caller of onSaveRecipe.
                    Text(
                        text = "SAVE RECIPE",
                        color = colorMuted,
                        fontSize = 9.sp,
                        style = jalvenexTypography.labelSmall
                    )
                    // The text field takes the remaining width through weight(1f), and the save
                    // button keeps its own width with reduced horizontal padding.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Every edit also clears recipeSaved, so the confirmation disappears once
                        // the user starts typing another name. singleLine keeps the name on one
                        // line.
                        OutlinedTextField(
                            value = recipeName,
                            onValueChange = {
                                recipeName = it
                                recipeSaved = false
                            },
                            modifier = Modifier
                                .weight(1f)
                                .height(52.dp),
                            textStyle = jalvenexTypography.bodyMedium.copy(
                                color = colorText,
                                fontSize = 12.sp
                            ),
                            placeholder = {
                                Text(
                                    text = "RECIPE NAME",
                                    color = colorMuted,
                                    fontSize = 12.sp
                                )
                            },
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = colorAmber,
                                unfocusedBorderColor = colorChromeHi,
                                focusedTextColor = colorText,
                                unfocusedTextColor = colorText,
                                cursorColor = colorAmber
                            ),
                            singleLine = true
                        )
                        // Enabled only when the trimmed name is non-empty, so a name of only
                        // spaces, such as "   ", cannot be saved. On click the trimmed name goes
                        // to onSaveRecipe, then the field is cleared and the confirmation is
                        // shown. " Warm " is saved as "Warm".
                        Button(
                            onClick = {
                                onSaveRecipe(recipeName.trim())
                                recipeName = ""
                                recipeSaved = true
                            },
                            enabled = recipeName.trim().isNotEmpty(),
                            shape = RoundedCornerShape(4.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = colorAmber,
                                contentColor = colorStage
                            ),
                            contentPadding = PaddingValues(horizontal = 14.dp)
                        ) {
                            Text(
                                text = "SAVE",
                                fontSize = 10.sp,
                                style = jalvenexTypography.labelSmall
                            )
                        }
                    }
                    // recipeSaved is set only by the save button and cleared only by typing. The
                    // message stays after a save until the name field is edited or ExportSheet
                    // leaves composition.
                    if (recipeSaved) {
                        Text(
                            text = "RECIPE SAVED — SET AS AUTO-IMPORT DEFAULT",
                            color = colorTeal,
                            fontSize = 8.sp,
                            style = jalvenexTypography.labelSmall
                        )
                    }
                }
            }

            // Adds extra space at the bottom of the sheet. Together with the column's 20dp
            // spacing, this leaves about 36dp below the last visible item.
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
}
