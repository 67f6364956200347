/*
 * Builds the launcher's tools screen and its per-app dialogs in Compose, plus helpers that choose
 * the home favorites and track a timed focus session. homeFavorites turns settings and installed
 * apps into an ordered id list, and AppActions and ReorderFavorites read that list and send their
 * changes to LauncherViewModel. State lives in Compose holders: LauncherTools keeps dialog flags,
 * the pending restore URI and a busy flag, while ReorderFavorites keeps the working order and the
 * dragged id, which the gesture block from reorderDragBlock reads and rewrites. Several actions
 * pass their work to requestPrivate as a callback, some only when hidden apps are protected.
 * Backup transfers set the busy flag before calling the view model and clear it in the completion
 * callback, which also shows a toast.
 */
package com.zalvodor.launcher

import android.content.Context
import android.content.pm.LauncherApps
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Uses the configured dock if there is one; otherwise picks common apps first and fills up to four with the rest.
internal fun homeFavorites(apps: List<LaunchApp>, settings: LauncherSettings): List<String> {
    if (settings.dockConfigured) return settings.dock
    // The query order decides slot order, mapNotNull drops queries with no matching package, and
    // distinctBy stops one app that matches two queries from taking two slots.
    val suggested = listOf("dialer", "messaging", "camera", "chrome").mapNotNull { query ->
        apps.firstOrNull { app -> app.component.packageName.contains(query, ignoreCase = true) }
    }.distinctBy { app -> app.id }
    // Suggested holds at most four apps, so the take count never goes below zero. For example, if
    // only dialer and camera match, two other apps fill the list to four. With fewer installed
    // apps the result is shorter.
    val fallback = apps.filterNot { app -> suggested.any { it.id == app.id } }.take(4 - suggested.size)
    return (suggested + fallback).map { app -> app.id }
}

@Composable
internal fun timedFocusActive(until: Long): Boolean {
    // The initial value is computed when the composable is first drawn, so the first frame is
    // already correct. The remember key resets it whenever the deadline changes.
    var active by remember(until) { mutableStateOf(until > System.currentTimeMillis()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // The effect restarts when the deadline or lifecycle changes. repeatOnLifecycle cancels the
    // loop when the lifecycle drops below STARTED and runs it again on return, so the value is
    // refreshed after the app comes back.
    LaunchedEffect(until, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Re-checks the deadline while the lifecycle is started.
            while (isActive) {
                val remaining = until - System.currentTimeMillis()
                active = remaining > 0L
                if (remaining <= 0L) break
                // Sleeps for at most one second, or exactly the time left if that is shorter. With
                // 2500 ms left it waits 1000, 1000, then 500, and the next check sets active to
                // false and stops.
                delay(minOf(remaining, 1_000L))
            }
        }
    }
    // The value is backed by state, so callers recompose when the loop flips it.
    return active
}

// Top-level helpers in LauncherTools: reading and writing the dialog and toggle states,
// running a backup transfer with its result message, and opening hidden-app features
// behind an optional privacy check.

private fun readManager(managerState: MutableState<Boolean>) = managerState.value
private fun writeManager(managerState: MutableState<Boolean>, value: Boolean) {
    managerState.value = value
}

private fun readEditApp(editAppState: MutableState<LaunchApp?>) = editAppState.value
private fun writeEditApp(editAppState: MutableState<LaunchApp?>, app: LaunchApp?) {
    editAppState.value = app
}

private fun readPendingRestore(pendingRestoreState: MutableState<String?>) = pendingRestoreState.value
private fun writePendingRestore(pendingRestoreState: MutableState<String?>, s: String?) {
    pendingRestoreState.value = s
}

private fun readBusy(busyState: MutableState<Boolean>) = busyState.value
private fun writeBusy(busyState: MutableState<Boolean>, value: Boolean) {
    busyState.value = value
}

private fun transfer(
    vm: LauncherViewModel,
    busyState: MutableState<Boolean>,
    context: Context,
    uri: Uri,
    restore: Boolean,
) {
    // Busy is set before the call, so LauncherTools replaces the backup buttons with "Working…"
    // until the callback runs.
    writeBusy(busyState, true)
    // The completion callback clears busy and reports the result. The restore flag is passed
    // through so the message matches the operation.
    vm.transferBackup(uri, restore) { ok -> transferDone(context, restore, busyState, ok) }
}

private fun transferDone(
    context: Context,
    restore: Boolean,
    busyState: MutableState<Boolean>,
    ok: Boolean,
) {
    writeBusy(busyState, false)
    // Success messages depend on the direction. A failure builds "Could not restore backup" or
    // "Could not save backup" from the same flag.
    val msg = when {
        ok && restore -> "Settings restored"
        ok -> "Backup saved"
        else -> "Could not " + (if (restore) "restore" else "save") + " backup"
    }
    Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
}

private fun applyProtectHidden(
    requestPrivate: (() -> Unit) -> Unit,
    vm: LauncherViewModel,
    enabled: Boolean,
) {
    requestPrivate({ vm.setProtectHidden(enabled) })
}

private fun openManagerGuarded(
    settings: LauncherSettings,
    requestPrivate: (() -> Unit) -> Unit,
    managerState: MutableState<Boolean>,
) {
    if (settings.protectHiddenApps) requestPrivate({ writeManager(managerState, true) })
    else writeManager(managerState, true)
}

private fun openExportGuarded(
    settings: LauncherSettings,
    requestPrivate: (() -> Unit) -> Unit,
    export: ManagedActivityResultLauncher<String, Uri?>,
) {
    val open = { export.launch("MinimalisticLauncher-backup.json") }
    if (settings.protectHiddenApps) requestPrivate(open) else open()
}

private fun readQuery(queryState: MutableState<String>) = queryState.value
private fun writeQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}

// Actions dialog for one launcher app: app info, rename, hide and favorites actions,
// switching to the text editor when renaming.
@Composable
fun AppActions(app: LaunchApp, apps: List<LaunchApp>, settings: LauncherSettings, vm: LauncherViewModel, requestPrivate: (() -> Unit) -> Unit, dismiss: () -> Unit) {
    val context = LocalContext.current
    // The editing state is not keyed, so it persists across recompositions of this dialog. Once
    // set, the next composition swaps the whole dialog for the editor.
    var editing by remember { mutableStateOf(false) }
    if (editing) {
        // The editor receives the same dismiss callback, so saving or cancelling closes everything
        // rather than returning to the actions list.
        AppTextEditor(app, settings, vm, dismiss)
        return
    }
    // Favorites are derived on each composition, so when no dock is configured they are the
    // automatic suggestions.
    val favorites = homeFavorites(apps, settings)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(app.label) },
        text = {
            Column {
                // The click handler is remembered and keyed on what it captures. It is rebuilt
                // only when the context, app or dismiss callback changes.
                QuietAction("App info", remember(context, app, dismiss) { {
                    try {
                        // Any exception from the system service or the details activity is caught
                        // and shown as a toast. The dialog is dismissed in both cases.
                        context.getSystemService(LauncherApps::class.java).startAppDetailsActivity(app.component, app.user, null, null)
                    } catch (_: Exception) {
                        Toast.makeText(context, "App info is unavailable", Toast.LENGTH_SHORT).show()
                    }
                    dismiss()
                } })
                QuietAction("Rename & search aliases", remember { {
                    editing = true
                } })
                val text = if (settings.hiddenApps.contains(app.id)) "Unhide in All Apps" else "Hide from All Apps"
                QuietAction(text, remember(settings, app, vm, dismiss, requestPrivate) { {
                    // The hidden state is read again when the button is clicked. It comes from the
                    // captured settings, which are a remember key, so the lambda always sees the
                    // settings it was built with.
                    val unhide = settings.hiddenApps.contains(app.id)
                    val change = { vm.setHidden(app.id, !unhide); dismiss() }
                    // Unhiding a protected app requires the private-space check first
                    if (unhide && settings.protectHiddenApps) requestPrivate(change) else change()
                } })
                // Removing passes the remaining ids to setDock. When no dock is configured, those
                // include the apps picked by the suggestion fallback.
                if (app.id in favorites) {
                    QuietAction("Remove from favorites", remember(vm, favorites, app, dismiss) { { vm.setDock(favorites - app.id); dismiss() } })
                } else if (favorites.size < 6) {
                    QuietAction("Add to favorites", remember(vm, app, favorites, dismiss) { { vm.addFavorite(app.id, favorites); dismiss() } })
                } else {
                    Text("Six favorites selected. Remove one in Settings first.", fontSize = 14.sp)
                }
            }
        },
        confirmButton = { TextButton(onClick = dismiss) { Text("Done") } }
    )
}

/** Dialog for giving an app a custom name and search aliases. */
@Composable
private fun AppTextEditor(
    app: LaunchApp,
    settings: LauncherSettings,
    vm: LauncherViewModel,
    dismiss: () -> Unit,
) {
    // The fields are keyed by app id and saved across configuration changes. They start from the
    // stored custom name or aliases, or from an empty string.
    var name by rememberSaveable(app.id) { mutableStateOf(settings.names[app.id] ?: "") }
    var aliases by rememberSaveable(app.id) { mutableStateOf(settings.aliases[app.id] ?: "") }
    // Save writes the name and aliases in one call, then closes. Cancel and outside taps discard
    // the edits.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            TextButton(onClick = {
                vm.setAppText(app.id, name, aliases)
                dismiss()
            }) { Text("Save") }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text("Cancel") }
        },
        title = { Text("Edit app") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Both inputs are capped at 200 characters.
                OutlinedTextField(
                    value = name,
                    onValueChange = { name = it.take(200) },
                    label = { Text("Name") },
                    singleLine = true,
                )
                Text("Leave the name empty to use the original app name.", fontSize = 14.sp)
                OutlinedTextField(
                    value = aliases,
                    onValueChange = { aliases = it.take(200) },
                    label = { Text("Aliases") },
                    placeholder = { Text("pay, bank") },
                    singleLine = true,
                )
                Text("Add the same alias, such as pay, to each payment app you want to find.", fontSize = 14.sp)
            }
        },
    )
}

// Lets the user reorder the chosen home apps by dragging them, with move actions for
// accessibility, and then save or cancel.
@Composable fun ReorderFavorites(apps: List<LaunchApp>, favorites: List<String>, save: (List<String>) -> Unit, back: () -> Unit) {
  // Ids with no matching installed app are dropped. The list is rebuilt whenever the favorites
  // passed in change, which throws away any unsaved reordering.
  val ordered = remember(favorites) { mutableStateOf(favorites.filter { id -> apps.any { it.id == id } }) }
  val dragging = remember { mutableStateOf<String?>(null) }
  val values = ordered.value
  // The gesture block is created rarely, so it reads the order through this updated state. That
  // lets it see each new order without restarting pointer input.
  val latest = rememberUpdatedState(values)
  val labels = remember(apps) { apps.associate { it.id to it.label } }
  Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 32.dp)) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
      QuietAction("cancel", back)
      // The handler reads ordered.value at click time, so it saves the order as dragged. It then
      // leaves the screen.
      QuietAction("Save", remember(save, back, ordered) { { save(ordered.value); back() } })
    }
    Text("Reorder favorites", Modifier.padding(vertical = 16.dp), fontSize = 26.sp)
    Text("Hold an app name, then drag it up or down.", fontSize = 14.sp)
    if (values.isEmpty()) Text("Choose home apps in Settings first.", Modifier.padding(top = 24.dp))
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp)) {
      fun move(id: String, target: Int) {
        // Ignores unknown ids, targets outside the list and moves onto the same index.
        val from = ordered.value.indexOf(id); if (from < 0 || target !in ordered.value.indices || target == from) return
        // The item is removed first and then inserted. For example, moving c to 0 in [a, b, c]
        // gives [c, a, b].
        ordered.value = ordered.value.toMutableList().apply { add(target, removeAt(from)) }
      }
      // Rows share the available height but never exceed 64dp. For example, 400dp over eight apps
      // gives 50dp rows, while three apps are capped at 64dp. Coercing the count to at least one
      // avoids dividing by zero on an empty list.
      val rowHeight = (maxHeight / values.size.coerceAtLeast(1)).coerceAtMost(64.dp); val density = LocalDensity.current
      // The pixel row height is what the gesture uses to map a y position to an index. Remembering
      // the block keeps the pointerInput keys stable between recompositions.
      val rowPx = with(density) { rowHeight.toPx() }; val block = remember(latest, rowPx, ordered) { reorderDragBlock(rowPx, latest, dragging, ordered) }
      // Pointer input restarts when the row size or the block changes, so drags always use the
      // current row height.
      Column(Modifier.fillMaxWidth().pointerInput(rowPx, block)) {
        // Keying each row by id keeps its identity as rows change places during a drag.
        values.forEachIndexed { index, id -> key(id) {
          Row(Modifier.fillMaxWidth().height(rowHeight).background(MaterialTheme.colorScheme.onBackground.copy(alpha = if (dragging.value == id) .10f else 0f)).semantics { customActions = buildList {
            // The indices come from this composition, so each move acts on the order as it was
            // drawn. Move up is offered except on the first row, and Move down except on the last.
            if (index > 0) add(CustomAccessibilityAction("Move up") { move(id, index - 1); true })
            if (index < ordered.value.lastIndex) add(CustomAccessibilityAction("Move down") { move(id, index + 1); true })
          } }, verticalAlignment = Alignment.CenterVertically) { Text(labels[id] ?: "Unavailable app", Modifier.weight(1f), fontSize = 26.sp, overflow = TextOverflow.Ellipsis, maxLines = 1); Text("${index + 1}", fontSize = 14.sp) }
        } }
      }
    }
  }
}

// A long press picks the row under the finger; dragging then moves that app to the row under the pointer.
private fun reorderDragBlock(rowPx: Float, latest: State<List<String>>, dragging: MutableState<String?>, ordered: MutableState<List<String>>):
  suspend PointerInputScope.() -> Unit = {
  detectDragGesturesAfterLongPress(
    onDragStart = { offset -> dragging.value = latest.value.getOrNull((offset.y / rowPx).toInt()) },
    onDragEnd = { dragging.value = null },
    onDragCancel = { dragging.value = null },
    onDrag = { change, _ ->
      val id = dragging.value
      val current = latest.value
      val from = if (id == null) -1 else current.indexOf(id)
      if (from >= 0) {
        // The move is consumed only while a valid app is dragged, so other handlers do not react
        // to it.
        change.consume()
        // Positions above or below the list clamp to the first or last row. The list cannot be
        // empty here because the dragged id was found in it.
        val target = (change.position.y / rowPx).toInt().coerceIn(0, current.lastIndex)
        // Writes only when the row changes. The new order reaches latest after the next
        // composition.
        if (target != from) ordered.value = current.toMutableList().apply { add(target, removeAt(from)) }
      }
    }
  )
}

// Tools screen: focus timer, hidden apps, suggestions, calendar preview, backup and restore.
@Composable
fun LauncherTools(
    apps: List<LaunchApp>,
    settings: LauncherSettings,
    vm: LauncherViewModel,
    reorder: () -> Unit,
    requestPrivate: (() -> Unit) -> Unit,
    requestCalendar: () -> Unit
) {
    val context = LocalContext.current
    // The manager flag survives configuration changes. The app being edited is kept only in
    // memory.
    var manager by rememberSaveable { mutableStateOf(false) }
    var editApp by remember { mutableStateOf<LaunchApp?>(null) }
    // The restore target is held as a string so it can be saved, and it is parsed back into a Uri
    // on confirmation.
    var pendingRestore by rememberSaveable { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    // The document is created as JSON. A null result means the picker was cancelled, and then
    // nothing is written.
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        if (it != null) transfer(vm, busy, context, it, restore = false)
    }
    // Picking a file only records it; the restore itself waits for the confirmation dialog below.
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        pendingRestore = it?.toString()
    }

        Text("Start a timed session", fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            // Each preset hands its length in minutes to the view model.
            for (minutes in listOf(25, 50, 90)) {
                QuietAction("$minutes min", { vm.setFocusMinutes(minutes) })
            }
        }
        // The end time is checked against the clock only when this recomposes, and it is formatted
        // as a short local time.
        if (settings.focusUntil > System.currentTimeMillis()) Text(
            text = "Ends at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(settings.focusUntil))}",
            fontSize = 14.sp
        )

        Spacer(Modifier.height(20.dp))
        SectionLabel("apps & backup")
        QuietAction("Reorder favorites", reorder)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Private hidden apps", Modifier.weight(1f), fontSize = 14.sp)
            // Both turning protection on and turning it off go through requestPrivate.
            Switch(
                settings.protectHiddenApps,
                onCheckedChange = { checked -> requestPrivate { vm.setProtectHidden(checked) } }
            )
        }
        QuietAction("Manage hidden apps & aliases", {
            // The manager opens directly unless hidden apps are protected, in which case the check
            // runs first.
            if (settings.protectHiddenApps) requestPrivate { manager = true } else manager = true
        })
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Suggestions by time", Modifier.weight(1f), fontSize = 14.sp)
            Switch(settings.showSuggestions, onCheckedChange = vm::setSuggestions)
        }
        if (settings.showSuggestions) {
            QuietAction("Clear suggestion history", vm::clearUsage)
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Next calendar event", Modifier.weight(1f), fontSize = 14.sp)
            Switch(
                settings.showCalendarPreview,
                onCheckedChange = { checked -> if (checked) requestCalendar() else vm.setCalendarPreview(false) }
            )
        }
        // While a transfer runs, the backup and restore buttons are not composed, so another
        // transfer cannot be started from here.
        if (busy.value) {
            Text("Working…", fontSize = 14.sp)
        } else {
            QuietAction("Save backup", {
                if (settings.protectHiddenApps) requestPrivate { export.launch("backup.json") }
                else export.launch("backup.json")
            })
            // Any file type can be picked for restore.
            QuietAction("Restore backup", { restorePicker.launch(arrayOf("*/*")) })
        }
        if (pendingRestore != null) AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                TextButton({
                    // The URI is read before the state is cleared, so the dialog closes and the
                    // restore runs only once.
                    val uri = pendingRestore
                    pendingRestore = null
                    uri?.let { transfer(vm, busy, context, Uri.parse(it), restore = true) }
                }) { Text("OK") }
            },
            dismissButton = { TextButton({ pendingRestore = null }) { Text("Cancel") } },
            title = { Text("Restore backup?") },
            text = { Text("This replaces the current launcher settings.") }
        )
        if (manager) {
            // This state sits inside the condition, so the search text is discarded when the
            // manager closes.
            var query by rememberSaveable { mutableStateOf("") }
            // Filtering matches labels by substring, ignoring case. An empty query keeps every
            // app.
            val filtered = remember(apps, query) { apps.filter { it.label.contains(query, ignoreCase = true) } }
            AlertDialog(
                onDismissRequest = { manager = false },
                confirmButton = { TextButton({ manager = false }) { Text("Done") } },
                title = { Text("Hidden apps & aliases") },
                text = {
                    Column {
                        OutlinedTextField(query, { query = it }, label = { Text("Search") }, singleLine = true)
                        Text(
                            "Hidden apps stay in favorites, but disappear from All Apps and search.",
                            Modifier.padding(vertical = 12.dp),
                            fontSize = 14.sp
                        )
                        LazyColumn(Modifier.heightIn(max = 360.dp)) {
                            items(filtered, key = { it.id }) { app ->
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Text(app.label, Modifier.weight(1f), fontSize = 14.sp)
                                    // Editing sets editApp, and the editor drawn at the end of
                                    // this function appears over the manager.
                                    QuietAction("Edit", { editApp = app })
                                    // The switch reflects the stored hidden set, and each toggle
                                    // writes straight to the view model with no privacy check.
                                    Switch(
                                        app.id in settings.hiddenApps,
                                        onCheckedChange = { vm.setHidden(app.id, it) }
                                    )
                                }
                            }
                        }
                    }
                }
            )
        }
        // Closing the editor clears editApp, which removes it from the next composition.
        editApp?.let { AppTextEditor(it, settings, vm) { editApp = null } }
}
