/*
 * Provides the studio's building blocks: the Live/Record mode, a custom horizontal slider, a panel
 * container, and formatters for bitrate, dropped frames and elapsed time. The slider stores its
 * measured width in state and turns tap and drag positions into a fraction of it for onChange. The
 * drawn position comes only from the value parameter, so the caller must feed the new value back.
 */
package com.belvalor.desktop.ui.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.unit.*
import com.belvalor.desktop.app.MainViewModel
import com.belvalor.desktop.media.PlayerStats
import com.belvalor.desktop.ui.components.*
import com.belvalor.desktop.ui.theme.*
import java.time.Duration
import java.time.Instant
import kotlin.math.roundToInt

enum class StreamMode { Live, Record }

/** A 0..1 slider, never below [min]; [icon] (when it has a word) shows [mutedIcon] while [muted]. */
@Composable
fun AppSlider(
    icon: AppIcon, mutedIcon: AppIcon, label: String, min: Float, value: Float, muted: Boolean, disabled: Boolean,
    suffix: String, onIconClick: () -> Unit, onChange: (Float) -> Unit, main: MainViewModel,
) {
    // Starts at 1 and is never set below 1, so the division in pick never divides by zero, before
    // or after layout.
    var width by remember { mutableStateOf(1) }
    // rememberUpdatedState lets the pointerInput(Unit) handlers, which never restart, use the
    // latest disabled, min and onChange. On a 200 px track, a tap at x 50 with min 0.1 gives 0.25.
    // A tap at x 10 gives 0.05, which is raised to 0.1.
    val pick by rememberUpdatedState { x: Float -> if (!disabled) onChange((x / width).coerceIn(min, 1f)) }
    val fill = if (disabled) AppColors.textSecondary else AppColors.accent
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        if (icon.word.isNotBlank()) AppIconButton(if (muted) mutedIcon else icon, main.container.localize("Звук", "Sound", "Ton"), onIconClick)
        AppText(label + suffix, modifier = Modifier.width(90.dp), maxLines = 1)
        Box(
            Modifier.weight(1f).height(20.dp).onSizeChanged { width = maxOf(it.width, 1) }
                .pointerInput(Unit) { detectTapGestures { pick(it.x) } }.pointerInput(Unit) { detectHorizontalDragGestures { c, _ -> pick(c.position.x) } },
            contentAlignment = Alignment.CenterStart,
        ) {
            Box(Modifier.fillMaxWidth().height(4.dp).background(AppColors.divider))
            Box(Modifier.fillMaxWidth(value.coerceIn(0f, 1f)).height(4.dp).background(fill))
            Box(
                Modifier.offset { IntOffset(((width - 14.dp.roundToPx()) * value.coerceIn(0f, 1f)).roundToInt(), 0) }
                    .size(14.dp).clip(CircleShape).background(if (disabled) fill else AppColors.textPrimary),
            )
        }
    }
}

@Composable
fun SettingsPanel(content: @Composable ColumnScope.() -> Unit) = Column(
    Modifier.fillMaxWidth().clip(shape).background(AppColors.surface).padding(12.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
    content = content,
)

object StatFormatter {
    // One million bits per second and up show in megabits with one decimal, so 2,500,000 gives
    // "2.5 Mbit/s". Below that, whole kilobits are truncated, so 999,999 gives "999 kbit/s".
    fun formatBitrate(bitsPerSecond: Long) =
        if (bitsPerSecond >= 1_000_000) "%.1f Mbit/s".format(bitsPerSecond / 1e6) else "${bitsPerSecond / 1000} kbit/s"

    fun formatDropped(stats: PlayerStats) =
        if (stats.total == 0L) "0" else "%d (%.1f%%)".format(stats.dropped, stats.dropped * 100.0 / stats.total)

    fun formatElapsed(startedAtIso: String, now: Instant): String {
        // Instant.parse accepts only an ISO-8601 instant and throws on anything else. A start time
        // after now is clamped to 0 seconds.
        val s = Duration.between(Instant.parse(startedAtIso), now).seconds.coerceAtLeast(0)
        // Hours appear only from one hour on: 75 s gives "1:15", and 3,725 s gives "1:02:05".
        return if (s >= 3600) "%d:%02d:%02d".format(s / 3600, s / 60 % 60, s % 60) else "%d:%02d".format(s / 60, s % 60)
    }
}
