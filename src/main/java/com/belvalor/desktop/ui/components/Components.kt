/*
 * Provides the app's own controls, built on foundation primitives such as BasicText,
 * BasicTextField and Dialog and painted from AppColors, AppTheme and the theme's shapes. Buttons,
 * icon buttons and text buttons route hover, hand pointer and click through the private control
 * modifier, which shares one interaction source and hands the hover flag to a caller-supplied
 * look. Checkbox and switch are the same Toggle with a different size and shape, and AppDialog is
 * ConfirmDialog at a fixed width. The remaining pieces draw overlays, avatars, icon dots and a
 * progress bar.
 */
package com.belvalor.desktop.ui.components

import androidx.compose.foundation.*
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.*
import androidx.compose.ui.input.key.*
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.*
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil3.compose.AsyncImage
import com.belvalor.desktop.ui.theme.*

enum class ButtonStyle { Primary, Secondary }

/**
 * Every text in these controls goes through here: color replaces the style's colour, a null
 * textAlign keeps the style's alignment, and text past maxLines ends in an ellipsis.
 */
@Composable
fun AppText(
    text: String,
    style: TextStyle = AppTheme.body,
    modifier: Modifier = Modifier,
    color: Color = AppColors.textPrimary,
    maxLines: Int = Int.MAX_VALUE,
    textAlign: TextAlign? = null,
) {
    BasicText(
        text, modifier, style.copy(color = color, textAlign = textAlign ?: style.textAlign),
        overflow = TextOverflow.Ellipsis, maxLines = maxLines,
    )
}

/** Hover, hand pointer and click on one source; [look] draws the hovered state. */
@Composable
private fun Modifier.control(enabled: Boolean, onClick: () -> Unit, look: Modifier.(Boolean) -> Modifier): Modifier {
    // Remembered so the same source, and with it the hover state, survives recomposition;
    // hoverable and clickable must share it for hover to be seen.
    val src = remember { MutableInteractionSource() }
    val hovered by src.collectIsHoveredAsState()
    // look gets hovered && enabled, so a disabled control never paints its hover look. clickable
    // has a null indication, so that look is the only hover and press feedback. The hand pointer
    // shows even when disabled.
    return look(hovered && enabled).hoverable(src).pointerHoverIcon(PointerIcon.Hand)
        .clickable(src, null, enabled, role = Role.Button, onClick = onClick)
}

/** Primary fills with the accent (or [color]), Secondary is outlined; hover dims or lifts, disabled greys out. */
@Composable
fun AppButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: ButtonStyle = ButtonStyle.Primary,
    enabled: Boolean = true,
    height: Dp = 40.dp,
    compact: Boolean = false,
    color: Color? = null,
) {
    val primary = style == ButtonStyle.Primary
    val base = if (primary) color ?: AppColors.accent else AppColors.surfaceRaised
    // Disabled text is always textSecondary. A Primary button whose base luminance exceeds 0.3
    // gets onAccent: Color.White (luminance 1) does, while Color.Black (0) gets textPrimary.
    // Secondary always gets textPrimary.
    val fg = if (!enabled) AppColors.textSecondary else if (primary && base.luminance() > 0.3f) AppColors.onAccent else AppColors.textPrimary
    // Background order: disabled is divider, unhovered is base, hovered Primary is base at 80%
    // alpha, hovered Secondary is surfaceOverlay. Only an enabled Secondary gets a visible
    // outline. Padding comes after control, so the padded area is clickable too.
    Box(
        modifier.height(height).clip(MediumShape).control(enabled, onClick) { hovered ->
            background(if (!enabled) AppColors.divider else if (!hovered) base else if (primary) base.copy(alpha = 0.8f) else AppColors.surfaceOverlay)
                .border(1.dp, if (primary || !enabled) Color.Transparent else AppColors.outline, MediumShape)
        }.padding(horizontal = if (compact) 12.dp else 20.dp),
        contentAlignment = Alignment.Center,
    ) { AppText(text, AppTheme.body, color = fg, maxLines = 1) }
}

/** Icons are plain, so the button shows the icon's word. */
@Composable
fun AppIconButton(icon: AppIcon, contentDescription: String, onClick: () -> Unit, size: Dp = 32.dp, tint: Color = AppColors.textPrimary) {
    // The box is at least size square and always enabled. It exposes contentDescription to
    // semantics, since only the icon's word is drawn.
    Box(
        Modifier.heightIn(min = size).widthIn(min = size).clip(MediumShape)
            .control(true, onClick) { if (it) background(AppColors.surfaceOverlay) else this }
            .semantics { this.contentDescription = contentDescription }.padding(horizontal = 4.dp),
        contentAlignment = Alignment.Center,
    ) { AppText(icon.word, AppTheme.small, color = tint, maxLines = 1) }
}

/**
 * Accent-coloured text with a surfaceRaised hover background; it has no disabled state.
 */
@Composable
fun AppTextButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier) = AppText(
    text, AppTheme.body,
    modifier.clip(MediumShape).control(true, onClick) { if (it) background(AppColors.surfaceRaised) else this }
        .padding(horizontal = 4.dp, vertical = 4.dp),
    color = AppColors.accent,
)

/** A labelled single-line field; Enter calls [onDone]. */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    onDone: () -> Unit = {},
    password: Boolean = false,
) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        AppText(label, AppTheme.small, color = AppColors.textSecondary)
        // onPreviewKeyEvent sees keys before the field does. It returns true only for a key-down
        // of Enter or NumPadEnter, so that key is consumed, never reaches the field, and calls
        // onDone on each key-down.
        BasicTextField(
            value, onValueChange,
            Modifier.fillMaxWidth().clip(MediumShape).background(AppColors.surfaceRaised)
                .border(1.dp, AppColors.outline, MediumShape).padding(12.dp, 10.dp)
                .onPreviewKeyEvent { e ->
                    (e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)).also { if (it) onDone() }
                },
            textStyle = AppTheme.body.copy(color = AppColors.textPrimary),
            singleLine = true,
            visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
            cursorBrush = SolidColor(AppColors.accent),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn only while value is empty, and inner() comes after
                    // it so the cursor and typed text sit on top.
                    if (value.isEmpty()) AppText(placeholder, AppTheme.body, color = AppColors.textSecondary)
                    inner()
                }
            },
        )
    }
}

@Composable
fun AppCheckbox(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: @Composable () -> Unit = {}) =
    Toggle(checked, onCheckedChange, Role.Checkbox, 18.dp, RoundedCornerShape(4.dp), label)

@Composable
fun AppSwitch(checked: Boolean, onCheckedChange: (Boolean) -> Unit, label: @Composable () -> Unit = {}) =
    Toggle(checked, onCheckedChange, Role.Switch, 34.dp, PillShape, label)

/** A solid box, accent when on and grey when off, then the label; the whole row toggles. */
@Composable
private fun Toggle(checked: Boolean, onChange: (Boolean) -> Unit, role: Role, width: Dp, shape: Shape, label: @Composable () -> Unit) {
    // toggleable sits on the whole row, so clicking the label toggles too, and onChange receives
    // the negation of checked.
    Row(
        Modifier.clip(MediumShape).toggleable(checked, role = role, onValueChange = onChange)
            .pointerHoverIcon(PointerIcon.Hand).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The indicator is a plain filled shape with no knob or tick, 18dp high and width wide: an
        // 18dp square for a checkbox, a 34dp pill for a switch.
        Box(Modifier.size(width, 18.dp).clip(shape).background(if (checked) AppColors.accent else AppColors.outline))
        label()
    }
}

@Composable
fun AppSpacer(size: Dp) = Spacer(Modifier.size(size))

@Composable
fun SectionTitle(text: String, modifier: Modifier = Modifier) = AppText(text, AppTheme.title, modifier)

@Composable
fun AppDialog(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) = ConfirmDialog(onDismiss, 440.dp, content)

/** A centred panel of [width] over the dimmed window. */
@Composable
fun ConfirmDialog(onDismiss: () -> Unit, width: Dp, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the width argument decide the panel size instead of the
    // platform's default.
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier.width(width).clip(LargeShape).background(AppColors.surfaceOverlay)
                .border(1.dp, AppColors.outline, LargeShape).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            content = content,
        )
    }
}

/** A full-window dim layer; a click anywhere closes it. */
@Composable
fun PkOverlay(onDismiss: () -> Unit, content: @Composable BoxScope.() -> Unit) {
    Dialog(onDismiss, DialogProperties(usePlatformDefaultWidth = false)) {
        // The scrim fills the dialog window at 70% black. Its click has a fresh interaction source
        // and no indication, so clicks the content does not consume dismiss without a ripple.
        Box(
            Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.7f))
                .clickable(remember { MutableInteractionSource() }, null, onClick = onDismiss),
            contentAlignment = Alignment.Center,
            content = content,
        )
    }
}

/** The initial on a circle, covered by the picture when it loads. */
@Composable
fun PkAvatar(url: String?, name: String, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(AppColors.surfaceOverlay), contentAlignment = Alignment.Center) {
        // name.take(1) gives the first character, or nothing for an empty name; when url is
        // non-null the image is stacked above it and cropped to fill the circle.
        AppText(name.take(1).uppercase(), AppTheme.title, color = AppColors.accent)
        if (url != null) AsyncImage(url, name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
    }
}

/** Icons are plain: one filled circle in [tint]. */
@Composable
fun PkIcon(icon: AppIcon, size: Dp, tint: Color) {
    // Padding of size/5 shrinks the dot, so a 20dp icon leaves a 12dp circle. The word is exposed
    // only as a content description.
    Box(Modifier.size(size).padding(size / 5).clip(CircleShape).background(tint).semantics { contentDescription = icon.word })
}

@Composable
fun PkProgressBar(progress: Float, modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(6.dp).clip(PillShape).background(AppColors.divider)) {
        // progress is clamped to 0..1 before use, so 1.4 fills the track and -0.2 leaves it empty.
        Box(Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).fillMaxHeight().background(AppColors.accent))
    }
}
