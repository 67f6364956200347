package com.zalvodor.launcher

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val ClockTextSize = 76.sp

private val SupportingTextSize = 14.sp

private fun LazyListScope.addHomeItems(
    pinned: List<LaunchApp>,
    focusMode: Boolean,
    suggestions: List<LaunchApp>,
    onAppAction: (LaunchApp) -> Unit,
    onLaunch: (String) -> Unit,
    settings: LauncherSettings,
) {
    if (pinned.isEmpty()) {
        item { EmptyPinnedMessage(focusMode = focusMode) }
    }
    // Only the first six pinned apps are shown, and each row is keyed by app id.
    items(
        items = pinned.take(6),
        key = { it.id },
        contentType = { "favorite" },
    ) { app ->
        AppRow(
            app = app,
            pinned = true,
            showUsage = settings.showUsageStats,
            index = null,
            buttonLabel = "Remove",
            onPinToggle = { onAppAction(app) },
            onClick = { onLaunch(app.packageName) },
        )
    }

    // Focus mode hides suggestions entirely, even when some exist.
    if (!focusMode && suggestions.isNotEmpty()) {
        item { SectionHeader("Suggestions") }
        items(
            items = suggestions,
            key = { "suggest-${it.id}" },
            contentType = { "suggestion" },
        ) { app ->
            AppRow(
                app = app,
                pinned = false,
                showUsage = false,
                index = null,
                buttonLabel = "Pin",
                onPinToggle = { onAppAction(app) },
                onClick = { onLaunch(app.packageName) },
            )
        }
    }
}

@Composable
private fun ClockLabel(showCalendar: Boolean) {
    val now = remember { mutableStateOf(Date()) }
    val locale = Locale.getDefault()
    val timeFormat = remember(locale) { SimpleDateFormat("HH:mm", locale) }
    val dateFormat = remember(locale) { SimpleDateFormat("EEE, d MMM", locale) }
    val lifecycleOwner = LocalLifecycleOwner.current.lifecycle

    // Refresh the clock only while the screen is at least started.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.value = Date()
                // Ticks once a second, so the minute display lags a change by at most about a
                // second.
                delay(1_000L)
            }
        }
    }
    // Reassigned on every recomposition because the formatters are remembered per locale only, so
    // a change to the default time zone shows on the next tick.
    timeFormat.timeZone = TimeZone.getDefault()
    dateFormat.timeZone = timeFormat.timeZone

    Text(
        text = timeFormat.format(now.value),
        fontFamily = FontFamily.Serif,
        fontSize = ClockTextSize,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-3).sp,
    )
    Text(
        text = dateFormat.format(now.value).uppercase(locale),
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
        fontSize = SupportingTextSize,
        letterSpacing = 1.8.sp,
    )
    CalendarPreview(showCalendar = showCalendar)
}
