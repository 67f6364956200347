package com.zalvodor.launcher

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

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
    writeBusy(busyState, true)
    // Busy is set before the transfer starts and is cleared in transferDone whether it succeeds or
    // fails.
    vm.transferBackup(uri, restore) { ok -> transferDone(context, restore, busyState, ok) }
}

private fun transferDone(
    context: Context,
    restore: Boolean,
    busyState: MutableState<Boolean>,
    ok: Boolean,
) {
    writeBusy(busyState, false)
    // A failed transfer still names the direction, as in "Could not restore backup".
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
    // Both enabling and disabling protection go through requestPrivate, so turning it off also
    // needs the privacy check; the setting changes only if requestPrivate runs the callback.
    requestPrivate({ vm.setProtectHidden(enabled) })
}

private fun openManagerGuarded(
    settings: LauncherSettings,
    requestPrivate: (() -> Unit) -> Unit,
    managerState: MutableState<Boolean>,
) {
    // With protection on, the manager stays closed unless requestPrivate runs the callback.
    if (settings.protectHiddenApps) requestPrivate({ writeManager(managerState, true) })
    else writeManager(managerState, true)
}

private fun openExportGuarded(
    settings: LauncherSettings,
    requestPrivate: (() -> Unit) -> Unit,
    export: ManagedActivityResultLauncher<String, Uri?>,
) {
    // Wrapping the launch in open lets it run either directly or after the privacy check, from one
    // definition.
    val open = { export.launch("MinimalisticLauncher-backup.json") }
    if (settings.protectHiddenApps) requestPrivate(open) else open()
}

private fun readQuery(queryState: MutableState<String>) = queryState.value
private fun writeQuery(queryState: MutableState<String>, value: String) {
    queryState.value = value
}
