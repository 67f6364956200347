package com.zalvodor.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Dialog for giving an app a custom name and search aliases. */
@Composable
private fun AppTextEditor(
    app: LaunchApp,
    settings: LauncherSettings,
    vm: LauncherViewModel,
    dismiss: () -> Unit,
) {
    // Keyed on app.id, so the fields survive rotation but reset when another app is edited. A
    // missing entry starts empty, which the hint below treats as using the original name.
    var name by rememberSaveable(app.id) { mutableStateOf(settings.names[app.id] ?: "") }
    // Aliases are kept and passed on as one raw string, as typed.
    var aliases by rememberSaveable(app.id) { mutableStateOf(settings.aliases[app.id] ?: "") }
    // Save passes the fields exactly as shown and closes only after setAppText. Cancel or
    // dismissing discards every edit.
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
