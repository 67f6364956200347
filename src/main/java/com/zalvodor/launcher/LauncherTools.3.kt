package com.zalvodor.launcher

import android.content.pm.LauncherApps
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.sp

// Actions dialog for one launcher app: app info, rename, hide and favorites actions,
// switching to the text editor when renaming.
@Composable
fun AppActions(app: LaunchApp, apps: List<LaunchApp>, settings: LauncherSettings, vm: LauncherViewModel, requestPrivate: (() -> Unit) -> Unit, dismiss: () -> Unit) {
    val context = LocalContext.current
    var editing by remember { mutableStateOf(false) }
    // While editing, the editor replaces this dialog entirely, and the early return keeps both
    // from showing at once.
    if (editing) {
        AppTextEditor(app, settings, vm, dismiss)
        return
    }
    val favorites = homeFavorites(apps, settings)
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(app.label) },
        text = {
            Column {
                QuietAction("App info", remember(context, app, dismiss) { {
                    try {
                        // Starting the details screen can throw, for example for an unavailable
                        // profile; a toast is shown instead and the dialog still closes.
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
                    // Reads the hidden state again at click time rather than reusing the label's
                    // check, so the action matches the current settings; the remember keys rebuild
                    // the lambda when they change.
                    val unhide = settings.hiddenApps.contains(app.id)
                    val change = { vm.setHidden(app.id, !unhide); dismiss() }
                    // Unhiding a protected app requires the private-space check first
                    if (unhide && settings.protectHiddenApps) requestPrivate(change) else change()
                } })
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
