package com.zalvodor.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Uses the configured dock if there is one; otherwise picks common apps first and fills up to four with the rest.
internal fun homeFavorites(apps: List<LaunchApp>, settings: LauncherSettings): List<String> {
    if (settings.dockConfigured) return settings.dock
    val suggested = listOf("dialer", "messaging", "camera", "chrome").mapNotNull { query ->
        apps.firstOrNull { app -> app.component.packageName.contains(query, ignoreCase = true) }
    }.distinctBy { app -> app.id }
    // suggested holds at most four apps, one per query, so this count is never negative; with
    // three matches, one other app fills the rest.
    val fallback = apps.filterNot { app -> suggested.any { it.id == app.id } }.take(4 - suggested.size)
    return (suggested + fallback).map { app -> app.id }
}

@Composable
internal fun timedFocusActive(until: Long): Boolean {
    // Keyed on until so a new deadline gets a correct value on the first frame, before the effect
    // runs.
    var active by remember(until) { mutableStateOf(until > System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(until, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Re-checks the deadline while the lifecycle is started.
            while (isActive) {
                val remaining = until - System.currentTimeMillis()
                active = remaining > 0L
                if (remaining <= 0L) break
                // Waits at most one second, or just the time left.
                delay(minOf(remaining, 1_000L))
            }
        }
    }
    return active
}
