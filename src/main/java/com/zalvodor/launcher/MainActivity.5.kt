package com.zalvodor.launcher

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp

// The home page: the clock and focus label, the pinned and suggested app lists,
// the shortcut row and the bottom action row. Double-tapping empty space locks
// the screen.
@Composable
private fun HomePage(
    apps: List<LaunchApp>,
    settings: LauncherSettings,
    launch: (LaunchApp) -> Unit,
    openApps: () -> Unit,
    lockScreen: () -> Unit,
    openSettings: () -> Unit,
    focusMode: Boolean,
    shortcut: (String) -> Unit,
    actions: (LaunchApp) -> Unit,
) {
    // Each keyword picks the first app whose package name contains it; distinctBy drops an app
    // that matched two keywords. The rest are filled in list order up to four, e.g. two matches
    // plus two others. Empty apps gives an empty list.
    val defaults = remember(apps) {
        val preferred = listOf("dialer", "messaging", "camera", "chrome")
            .mapNotNull { keyword ->
                apps.firstOrNull { it.component.packageName.contains(keyword, ignoreCase = true) }
            }.distinctBy { it.id }
        preferred + apps.filterNot { app -> preferred.any { it.id == app.id } }.take(4 - preferred.size)
    }
    val appsById = remember(apps) { apps.associateBy { it.id } }
    val dockConfigured = settings.dockConfigured
    val dock = settings.dock
    // The dock is used only once it has been configured; focus mode overrides it and lists every
    // app.
    val pinned = remember(apps, appsById, focusMode, dockConfigured, dock, defaults) {
        when {
            focusMode -> apps
            // Dock ids with no matching app are dropped, and dock order is kept.
            dockConfigured -> dock.mapNotNull(appsById::get)
            else -> defaults
        }
    }
    // Keyed on the whole settings object, so any settings change recomputes suggestions.
    val suggestions = remember(apps, settings) { suggestionsFor(apps, settings) }
    val showAlarm = settings.showAlarm
    val showCalendar = settings.showCalendar
    val showNotes = settings.showNotes
    // Shortcut order is always alarm, calendar, notes, whichever are enabled.
    val shortcuts = remember(showAlarm, showCalendar, showNotes) {
        listOfNotNull(
            "alarm".takeIf { showAlarm },
            "calendar".takeIf { showCalendar },
            "notes".takeIf { showNotes },
        )
    }
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { lockScreen() }) },
    ) {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = ScreenInset)
                .padding(start = 0.dp, top = 28.dp, end = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Column(Modifier.weight(1f)) {
                    ClockLabel(showCalendar = settings.showCalendarPreview)
                }
                if (focusMode) Box(Modifier.padding(top = 16.dp)) {
                    SectionLabel("focus")
                }
            }
            // Weights 0.7 against the list's 3 split the free height, e.g. 740dp gives about 140dp
            // here and 600dp to the list.
            Spacer(
                Modifier
                    .weight(0.7f)
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { lockScreen() }) },
            )
            SectionLabel(if (focusMode) "essentials" else "favorites")
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                Modifier.weight(3f),
                contentPadding = PaddingValues(bottom = 20.dp),
            ) {
                // An empty pinned list shows a hint instead, worded for the current mode.
                if (pinned.isEmpty()) item {
                    Text(
                        if (focusMode) {
                            "add apps once in all apps, then focus becomes calm"
                        } else {
                            "tap all apps once to set favorites"
                        },
                        color = MutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else items(pinned, key = { it.id }) { app ->
                    AppName(app, launch, actions, settings, pinned = true)
                }
                // Suggestions are hidden in focus mode.
                if (!focusMode && suggestions.isNotEmpty()) {
                    item { Spacer(Modifier.height(24.dp)); SectionLabel("suggested") }
                    // The prefix keeps these keys apart from pinned keys, since the same app can
                    // appear in both lists and LazyColumn keys must be unique.
                    items(suggestions, key = { "suggested-${it.id}" }) { app ->
                        AppName(app, launch, actions, settings, pinned = false)
                    }
                }
            }
            FineRule()
            // With no shortcuts enabled the row and its padding are left out.
            if (shortcuts.isNotEmpty()) Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                shortcuts.forEach { shortcutName ->
                    QuietAction(
                        shortcutName,
                        action = { shortcut(shortcutName) },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
            QuietAction(
                if (focusMode) "focus apps" else "all apps",
                action = openApps,
                description = "App drawer",
            )
            QuietAction(
                "settings",
                action = openSettings,
                description = "Settings",
            )
            }
        }
    }
}
