/*
 * Builds the settings panel for one selected image node, with the enabled switch and intensity
 * slider that every node shares on top and then the controls for that node's type. Each control
 * reads its value from the `node` passed in and reports changes only by handing a new copy to
 * `onUpdate`. The panel moves only when the caller passes that copy back as `node`. `withCommon`
 * rebuilds the two shared fields for any node type. The helper composables give every label,
 * button and slider the same look, and put the label text into semantics.
 */
package app.jalvenex.ui

import android.graphics.Bitmap
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.jalvenex.engine.model.AdjustNode
import app.jalvenex.engine.model.Catalog
import app.jalvenex.engine.model.ChannelSwapNode
import app.jalvenex.engine.model.CropNode
import app.jalvenex.engine.model.CurvesNode
import app.jalvenex.engine.model.FadeNode
import app.jalvenex.engine.model.GrainNode
import app.jalvenex.engine.model.HalationNode
import app.jalvenex.engine.model.HslNode
import app.jalvenex.engine.model.InputNode
import app.jalvenex.engine.model.LensNode
import app.jalvenex.engine.model.LocalNode
import app.jalvenex.engine.model.LookNode
import app.jalvenex.engine.model.LutNode
import app.jalvenex.engine.model.Node
import app.jalvenex.engine.model.SharpenNode
import app.jalvenex.engine.model.VignetteNode
import app.jalvenex.ui.theme.colorAmber
import app.jalvenex.ui.theme.colorChromeHi
import app.jalvenex.ui.theme.colorMuted
import app.jalvenex.ui.theme.colorTeal
import app.jalvenex.ui.theme.colorText
import app.jalvenex.ui.theme.jalvenexTypography

/**
 * Bound of the exposure sliders in both directions, so those sliders run from -3 to 3.
 */
private const val EV = 3f
/**
 * Band names shown in the HSL choice; a band's position here is the index used in `HslNode`'s hue,
 * sat and lum lists.
 */
private val HSL_BANDS = listOf("RED", "ORANGE", "YELLOW", "GREEN", "AQUA", "BLUE", "PURPLE", "MAGENTA")

/** Copy of [node] with the fields every node has. */
internal fun withCommon(node: Node, enabled: Boolean, intensity: Int): Node = when (node) {
    is AdjustNode -> node.copy(enabled = enabled, intensity = intensity)
    is ChannelSwapNode -> node.copy(enabled = enabled, intensity = intensity)
    is CropNode -> node.copy(enabled = enabled, intensity = intensity)
    is CurvesNode -> node.copy(enabled = enabled, intensity = intensity)
    is FadeNode -> node.copy(enabled = enabled, intensity = intensity)
    is GrainNode -> node.copy(enabled = enabled, intensity = intensity)
    is HalationNode -> node.copy(enabled = enabled, intensity = intensity)
    is HslNode -> node.copy(enabled = enabled, intensity = intensity)
    is InputNode -> node.copy(enabled = enabled, intensity = intensity)
    is LensNode -> node.copy(enabled = enabled, intensity = intensity)
    is LocalNode -> node.copy(enabled = enabled, intensity = intensity)
    is LookNode -> node.copy(enabled = enabled, intensity = intensity)
    is LutNode -> node.copy(enabled = enabled, intensity = intensity)
    is SharpenNode -> node.copy(enabled = enabled, intensity = intensity)
    is VignetteNode -> node.copy(enabled = enabled, intensity = intensity)
}

/**
 * Every field of the selected node, with ranges from the code's clamps and comments. Looks go
 * through [PresetStrip]: press previews ([onLookPreview]), release selects, cancel reverts.
 */
@Composable
internal fun NodeEditor(
    node: Node,
    onUpdate: (Node) -> Unit,
    onAutoWhiteBalance: () -> Unit,
    eyedropperActive: Boolean,
    onEyedropperChange: (Boolean) -> Unit,
    lookPreviews: Map<String, Bitmap>,
    onLookSelect: (String) -> Unit,
    onLookPreview: (String?) -> Unit,
) {
    // The two shared controls come first and are built the same way for every node type.
    Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Label("ENABLED")
            // Toggling keeps the current intensity and changes only `enabled`, through
            // `withCommon`.
            Switch(checked = node.enabled, onCheckedChange = { onUpdate(withCommon(node, it, node.intensity)) },
                modifier = Modifier.semantics { contentDescription = "ENABLED" })
        }
        // The slider reports a Float, and `toInt()` truncates it, so 42.7 is stored as 42.
        ParamSlider("INTENSITY", node.intensity.toFloat(), 0f..100f) { onUpdate(withCommon(node, node.enabled, it.toInt())) }
        // Each branch shows only that type's fields, and each callback copies the `node` of this
        // composition with one field changed.
        when (node) {
            is AdjustNode -> {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    SmallButton("AUTO WB", onClick = onAutoWhiteBalance)
                    // The button only shows and flips `eyedropperActive`; the editor keeps no
                    // eyedropper state of its own, so the caller must pass the new value back.
                    SmallButton(if (eyedropperActive) "EYEDROPPER ON" else "EYEDROPPER", eyedropperActive) {
                        onEyedropperChange(!eyedropperActive)
                    }
                }
                // Colour sliders are bipolar from -100 to 100; only grain below is 0 to 100.
                ParamSlider("TEMPERATURE", node.temperature, -100f..100f) { onUpdate(node.copy(temperature = it)) }
                ParamSlider("TINT", node.tint, -100f..100f) { onUpdate(node.copy(tint = it)) }
                ParamSlider("HUE", node.hue, -100f..100f) { onUpdate(node.copy(hue = it)) }
                ParamSlider("SATURATION", node.saturation, -100f..100f) { onUpdate(node.copy(saturation = it)) }
                ParamSlider("VIBRANCE", node.vibrance, -100f..100f) { onUpdate(node.copy(vibrance = it)) }
                ParamSlider("GRAIN", node.grain, 0f..100f) { onUpdate(node.copy(grain = it)) }
                // Channel index 0 writes `master`, 1 `r`, 2 `g`, and any other index writes `b`.
                CurvesEditor(node.master, node.r, node.g, node.b, onCurveChange = { ch, pts ->
                    onUpdate(when (ch) { 0 -> node.copy(master = pts); 1 -> node.copy(r = pts); 2 -> node.copy(g = pts); else -> node.copy(b = pts) })
                }, canvasSize = 180.dp)
            }
            is CurvesNode -> {
                // Exposure in EV uses the shared ±`EV` range; the tone sliders are bipolar ±100.
                ParamSlider("EXPOSURE EV", node.exposure, -EV..EV) { onUpdate(node.copy(exposure = it)) }
                ParamSlider("HIGHLIGHTS", node.highlights, -100f..100f) { onUpdate(node.copy(highlights = it)) }
                ParamSlider("SHADOWS", node.shadows, -100f..100f) { onUpdate(node.copy(shadows = it)) }
                ParamSlider("WHITES", node.whites, -100f..100f) { onUpdate(node.copy(whites = it)) }
                ParamSlider("BLACKS", node.blacks, -100f..100f) { onUpdate(node.copy(blacks = it)) }
                // No curve editor is built for this node type here; only this label is shown.
                Label("CURVES ON THE STAGE")
            }
            is InputNode -> Choice("PROFILE", Catalog.INPUTS.map { it.id to it.name }, node.profileId) {
                // Options are (id, name) pairs from `Catalog.INPUTS`; the node stores the chosen
                // id, not the name.
                onUpdate(node.copy(profileId = it))
            }
            is LensNode -> {
                // The node stores the chosen lens id.
                Choice("LENS", Catalog.LENSES.map { it.id to it.name }, node.lensId) { onUpdate(node.copy(lensId = it)) }
                // The squeeze slider appears only when `lensId` is exactly "custom". For any other
                // lens, `customSqueeze` stays in the node but is hidden.
                if (node.lensId == "custom") {
                    ParamSlider("SQUEEZE", node.customSqueeze, 1f..2f) { onUpdate(node.copy(customSqueeze = it)) }
                }
            }
            is CropNode -> {
                // The ids are the ratio strings themselves, stored as they are, for example
                // "16:9". "original" is shown as ORIGINAL.
                Choice("ASPECT", listOf("original", "1:1", "4:5", "3:2", "16:9", "9:16", "2.39:1").map { it to it.uppercase() },
                    node.aspect) { onUpdate(node.copy(aspect = it)) }
                // Zoom starts at 1, so the slider cannot go below the full frame.
                ParamSlider("ZOOM", node.zoom, 1f..5f) { onUpdate(node.copy(zoom = it)) }
                ParamSlider("OFFSET X", node.offsetX, -100f..100f) { onUpdate(node.copy(offsetX = it)) }
                ParamSlider("OFFSET Y", node.offsetY, -100f..100f) { onUpdate(node.copy(offsetY = it)) }
                // Rotation is in degrees, limited to ±45; the offsets and tilts are bipolar ±100.
                ParamSlider("ROTATION", node.rotation, -45f..45f) { onUpdate(node.copy(rotation = it)) }
                ParamSlider("TILT V", node.perspectiveV, -100f..100f) { onUpdate(node.copy(perspectiveV = it)) }
                ParamSlider("TILT H", node.perspectiveH, -100f..100f) { onUpdate(node.copy(perspectiveH = it)) }
            }
            is LookNode -> PresetStrip(
                activeLookId = node.lookId,
                onLookSelect = { onLookPreview(null); onLookSelect(it) },
                onLookPreview = { onLookPreview(it) },
                onLookRevert = { onLookPreview(null) },
                lookPreviews = lookPreviews,
            )
            is LutNode -> Label("LUT ${node.name.uppercase()}")
            is ChannelSwapNode -> Choice("CHANNELS", listOf("rgb", "rbg", "grb", "brg", "gbr", "bgr").map { it to it.uppercase() },
                node.mode) { onUpdate(node.copy(mode = it)) }
            is HalationNode -> {
                // All three halation values are unipolar, from 0 to 100.
                ParamSlider("AMOUNT", node.amount, 0f..100f) { onUpdate(node.copy(amount = it)) }
                ParamSlider("SIZE", node.size, 0f..100f) { onUpdate(node.copy(size = it)) }
                ParamSlider("THRESHOLD", node.threshold, 0f..100f) { onUpdate(node.copy(threshold = it)) }
            }
            is HslNode -> {
                // The selected band is kept only in composition, not in the node. Without keys it
                // lasts while this branch stays composed and starts at 0 (RED) when the branch is
                // composed again.
                var band by remember { mutableIntStateOf(0) }
                // `Choice` works on string ids, so band indexes go out as "0" to "7" and are
                // parsed back with `toInt()`.
                Choice("BAND", HSL_BANDS.mapIndexed { i, name -> i.toString() to name }, band.toString()) { band = it.toInt() }
                // Always returns exactly 8 values. The selected band gets `v`, other bands keep
                // their values, missing entries become 0, and extra entries are dropped. For
                // example, hue [10, 20] with band 3 and v 5 gives [10, 20, 0, 5, 0, 0, 0, 0].
                fun set(list: List<Float>, v: Float) = List(8) { i -> if (i == band) v else list.getOrElse(i) { 0f } }
                // A list shorter than the band index reads as 0, so a short list still shows a
                // slider.
                ParamSlider("HUE ${HSL_BANDS[band]}", node.hue.getOrElse(band) { 0f }, -100f..100f) { onUpdate(node.copy(hue = set(node.hue, it))) }
                ParamSlider("SAT ${HSL_BANDS[band]}", node.sat.getOrElse(band) { 0f }, -100f..100f) { onUpdate(node.copy(sat = set(node.sat, it))) }
                ParamSlider("LUM ${HSL_BANDS[band]}", node.lum.getOrElse(band) { 0f }, -100f..100f) { onUpdate(node.copy(lum = set(node.lum, it))) }
            }
            is LocalNode -> {
                // The mask type is stored as the lower-case id.
                Choice("MASK", listOf("radial" to "RADIAL", "linear" to "LINEAR"), node.maskType) { onUpdate(node.copy(maskType = it)) }
                // Invert has its own `contentDescription`, so it can be found apart from the
                // ENABLED switch.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Label("INVERT")
                    Switch(checked = node.invert, onCheckedChange = { onUpdate(node.copy(invert = it)) },
                        modifier = Modifier.semantics { contentDescription = "INVERT" })
                }
                // The centre coordinates, size and feather are unipolar, from 0 to 100.
                ParamSlider("CENTER X", node.centerX, 0f..100f) { onUpdate(node.copy(centerX = it)) }
                ParamSlider("CENTER Y", node.centerY, 0f..100f) { onUpdate(node.copy(centerY = it)) }
                ParamSlider("SIZE", node.size, 0f..100f) { onUpdate(node.copy(size = it)) }
                ParamSlider("FEATHER", node.feather, 0f..100f) { onUpdate(node.copy(feather = it)) }
                // The angle covers a full turn, from -180 to 180.
                ParamSlider("ANGLE", node.angle, -180f..180f) { onUpdate(node.copy(angle = it)) }
                // The local exposure shares the ±`EV` range with the curves node.
                ParamSlider("EXPOSURE EV", node.exposure, -EV..EV) { onUpdate(node.copy(exposure = it)) }
                ParamSlider("SATURATION", node.saturation, -100f..100f) { onUpdate(node.copy(saturation = it)) }
                ParamSlider("TEMPERATURE", node.temperature, -100f..100f) { onUpdate(node.copy(temperature = it)) }
            }
            is FadeNode -> ParamSlider("AMOUNT", node.amount, 0f..100f) { onUpdate(node.copy(amount = it)) }
            is VignetteNode -> ParamSlider("AMOUNT", node.amount, -100f..100f) { onUpdate(node.copy(amount = it)) }
            is SharpenNode -> {
                // Amount and noise are unipolar from 0 to 100; clarity and texture are bipolar
                // ±100.
                ParamSlider("AMOUNT", node.amount, 0f..100f) { onUpdate(node.copy(amount = it)) }
                ParamSlider("CLARITY", node.clarity, -100f..100f) { onUpdate(node.copy(clarity = it)) }
                ParamSlider("TEXTURE", node.texture, -100f..100f) { onUpdate(node.copy(texture = it)) }
                ParamSlider("NOISE", node.noise, 0f..100f) { onUpdate(node.copy(noise = it)) }
            }
            is GrainNode -> {
                // Both grain values run from 0 to 100.
                ParamSlider("AMOUNT", node.amount, 0f..100f) { onUpdate(node.copy(amount = it)) }
                ParamSlider("SIZE", node.size, 0f..100f) { onUpdate(node.copy(size = it)) }
            }
        }
    }
}

/**
 * The explicit 9sp size overrides the 10sp of `labelSmall`; the other style settings are kept.
 */
@Composable
internal fun Label(text: String, color: Color = colorMuted) =
    Text(text, style = jalvenexTypography.labelSmall, color = color, fontSize = 9.sp)

/**
 * Fixed at 30dp high, with small padding, so several buttons fit in one row.
 */
@Composable
internal fun SmallButton(text: String, active: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // The border turns amber while `active` and is `colorChromeHi` otherwise.
    OutlinedButton(
        onClick = onClick, enabled = enabled, modifier = Modifier.height(30.dp), shape = RoundedCornerShape(4.dp),
        border = BorderStroke(1.dp, if (active) colorAmber else colorChromeHi),
        contentPadding = PaddingValues(horizontal = 8.dp),
    ) {
        // Disabled wins over active: a disabled button shows half-transparent muted text even when
        // `active` is true.
        Text(text, style = jalvenexTypography.labelSmall, fontSize = 9.sp,
            color = if (!enabled) colorMuted.copy(alpha = 0.5f) else if (active) colorAmber else colorText)
    }
}

/** A labelled slider; its semantics carry the label so it can be found. */
@Composable
private fun ParamSlider(label: String, value: Float, range: ClosedFloatingPointRange<Float>, onChange: (Float) -> Unit) {
    // Fixed 92dp label, slider taking the rest of the row, fixed 40dp readout.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = jalvenexTypography.labelSmall, color = colorMuted, fontSize = 8.sp, modifier = Modifier.width(92.dp))
        // Only the thumb is clamped: a stored 150 on a 0 to 100 slider draws at 100. `onChange`
        // gets the raw slider value without rounding.
        Slider(
            value = value.coerceIn(range), onValueChange = onChange, valueRange = range,
            modifier = Modifier.weight(1f).height(28.dp).semantics { contentDescription = label },
            colors = SliderDefaults.colors(thumbColor = colorAmber, activeTrackColor = colorAmber, inactiveTrackColor = colorChromeHi),
        )
        // Shows the unclamped value to one decimal, so that 150 reads "150.0". `format` uses the
        // default locale, which decides the decimal mark.
        Text("%.1f".format(value), style = jalvenexTypography.labelSmall, color = colorTeal, fontSize = 8.sp,
            modifier = Modifier.width(40.dp))
    }
}

/**
 * Shows one button per (id, name) pair and reports the chosen id. If `selected` matches no id, no
 * button is highlighted.
 */
@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Scrolls sideways instead of wrapping, so long option lists such as the aspect ratios stay on
    // one line.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp),
        modifier = Modifier.horizontalScroll(rememberScrollState())) {
        Label(label)
        options.forEach { (id, name) -> SmallButton(name.uppercase(), active = id == selected) { onSelect(id) } }
    }
}
