package com.zalvodor.launcher

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.DateFormat
import java.util.Date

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
    var manager by rememberSaveable { mutableStateOf(false) }
    // This uses plain remember, so an open editor is not restored after a configuration change.
    var editApp by remember { mutableStateOf<LaunchApp?>(null) }
    // Picking a file only records it here. Nothing is restored until the dialog below is
    // confirmed. It is held as a string and parsed back to a Uri on confirm.
    var pendingRestore by rememberSaveable { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }

    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) {
        // A null result means the save dialog was cancelled, so nothing is written.
        if (it != null) transfer(vm, busy, context, it, restore = false)
    }
    val restorePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) {
        // Cancelling the picker yields null, which also clears any earlier pending choice.
        pendingRestore = it?.toString()
    }

        Text("Start a timed session", fontSize = 14.sp)
        Row(horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            for (minutes in listOf(25, 50, 90)) {
                QuietAction("$minutes min", { vm.setFocusMinutes(minutes) })
            }
        }
        // The current time is checked only on recomposition, so this line does not disappear by
        // itself when the session ends.
        if (settings.focusUntil > System.currentTimeMillis()) Text(
            text = "Ends at ${DateFormat.getTimeInstance(DateFormat.SHORT).format(Date(settings.focusUntil))}",
            fontSize = 14.sp
        )

        Spacer(Modifier.height(20.dp))
        SectionLabel("apps & backup")
        QuietAction("Reorder favorites", reorder)
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Private hidden apps", Modifier.weight(1f), fontSize = 14.sp)
            Switch(
                settings.protectHiddenApps,
                onCheckedChange = { checked -> requestPrivate { vm.setProtectedHiddenApps(checked) } }
            )
        }
        QuietAction("Manage hidden apps & aliases") {
            if (settings.protectHiddenApps) requestPrivate { manager = true } else manager = true
        }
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
        // While busy, the backup buttons are hidden, so a second export or restore cannot start
        // during a running one.
        if (busy.value) {
            Text("Working…", fontSize = 14.sp)
        } else {
            QuietAction("Save backup") {
                // With protection on, the export starts only after requestPrivate invokes its
                // callback.
                if (settings.protectHiddenApps) requestPrivate { export.launch("backup.json") }
                else export.launch("backup.json")
            }
            QuietAction("Restore backup") { restorePicker.launch(arrayOf("*/*")) }
        }
        if (pendingRestore != null) AlertDialog(
            onDismissRequest = { pendingRestore = null },
            confirmButton = {
                TextButton({
                    // Copy the URI and clear the pending state before starting the transfer, so
                    // the dialog closes and a second tap has nothing to restore.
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
            // This state lives inside the dialog's branch, so the search resets each time the
            // manager is reopened.
            var query by rememberSaveable { mutableStateOf("") }
            // An empty query matches every label, so all apps show initially.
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
                            // Keys must be unique ids to keep rows stable as the filter changes.
                            items(filtered, key = { it.id }) { app ->
                                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                                    Text(app.label, Modifier.weight(1f), fontSize = 14.sp)
                                    QuietAction("Edit") { editApp = app }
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
        editApp?.let { AppTextEditor(it, settings, vm) { editApp = null } }
}
