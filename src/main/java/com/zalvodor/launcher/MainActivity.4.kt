package com.zalvodor.launcher

import android.content.ContentUris
import android.content.Intent
import android.os.Build
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val SupportingTextSize = 14.sp

private fun launcherRootApps(apps: State<List<LaunchApp>>): List<LaunchApp> = apps.value

private fun launcherRootSettings(settings: State<LauncherSettings>): LauncherSettings = settings.value

private fun launcherRootPage(page: MutableState<String>): String = page.value
private fun setLauncherRootPage(page: MutableState<String>, value: String) { page.value = value }

private fun launcherRootEditingDock(editingDock: MutableState<Boolean>): Boolean = editingDock.value
private fun setLauncherRootEditingDock(editingDock: MutableState<Boolean>, value: Boolean) { editingDock.value = value }

private fun setLauncherRootEditingFocus(editingFocus: MutableState<Boolean>, value: Boolean) { editingFocus.value = value }
private fun launcherRootEditingFocus(editingFocus: MutableState<Boolean>): Boolean = editingFocus.value

private fun launcherRootChoosingNotes(choosingNotes: MutableState<Boolean>): Boolean = choosingNotes.value
private fun setLauncherRootChoosingNotes(choosingNotes: MutableState<Boolean>, value: Boolean) { choosingNotes.value = value }

private fun launcherRootActionApp(actionApp: MutableState<LaunchApp?>): LaunchApp? = actionApp.value
private fun setLauncherRootActionApp(actionApp: MutableState<LaunchApp?>, value: LaunchApp?) { actionApp.value = value }

private fun launcherRootReordering(reordering: MutableState<Boolean>): Boolean = reordering.value
private fun setLauncherRootReordering(reordering: MutableState<Boolean>, value: Boolean) { reordering.value = value }

// Opens the chosen notes app (or asks for one), otherwise the alarm or calendar screen.
private fun launcherRootShortcut(
    vm: LauncherViewModel,
    context: android.content.Context,
    apps: State<List<LaunchApp>>,
    settings: State<LauncherSettings>,
    choosingNotes: MutableState<Boolean>,
    kind: String,
) {
    if (kind == "notes") {
        val app = launcherRootApps(apps).firstOrNull { it.id == launcherRootSettings(settings).notesApp }
        // A null match covers both an unset notes choice and a chosen app that is no longer in the
        // list, so the picker is shown instead of failing.
        if (app == null) setLauncherRootChoosingNotes(choosingNotes, true) else if (!vm.launch(app)) {
            Toast.makeText(context, "Unable to open notes app", Toast.LENGTH_SHORT).show()
        }
        // Returning here keeps a notes request from falling through to the calendar intent.
        return
    }

    val intent = if (kind == "alarm") Intent(AlarmClock.ACTION_SHOW_ALARMS)
    else Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build(), System.currentTimeMillis()))
    // Both catches end in a toast, so a missing or blocked handler never crashes the home screen.
    try { context.startActivity(intent) } catch (_: android.content.ActivityNotFoundException) {
        Toast.makeText(context, "No $kind app is installed", Toast.LENGTH_SHORT).show()
    } catch (_: SecurityException) {
        Toast.makeText(context, "Unable to open $kind", Toast.LENGTH_SHORT).show()
    }
}

private fun launcherRootLockScreen(context: android.content.Context, onOpenAccessibility: () -> Unit) {
    // Below API 28 the lock request is never attempted.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
        Toast.makeText(context, "Double-tap lock requires Android 9 or newer", Toast.LENGTH_LONG).show()
    } else if (LauncherAccessibility.instance == null) {
        Toast.makeText(context, "Enable Minimalistic Launcher screen lock in Accessibility, then return Home", Toast.LENGTH_LONG).show()
        onOpenAccessibility()
    } else if (LauncherAccessibility.instance?.lock() != true) {
        Toast.makeText(context, "Android could not lock the screen. Re-enable Minimalistic Launcher screen lock in Accessibility.", Toast.LENGTH_LONG).show()
    }
}

/**
 * Enforces a 48dp minimum touch target; the spoken description defaults to the visible label.
 */
@Composable
fun QuietAction(label: String, action: () -> Unit, description: String = label) { Box(Modifier.heightIn(min=48.dp).widthIn(min=48.dp).semantics{contentDescription=description}.clickable(role=Role.Button,onClick=action).padding(vertical=12.dp),contentAlignment=Alignment.CenterStart){Text(label,color=MaterialTheme.colorScheme.onBackground.copy(.68f),fontSize=SupportingTextSize,fontWeight=FontWeight.Medium)} }

@Composable fun SectionLabel(label: String) { Text(label.uppercase(Locale.getDefault()),color=MaterialTheme.colorScheme.onBackground.copy(.65f),fontSize=SupportingTextSize,fontWeight=FontWeight.Medium,letterSpacing=2.sp) }

@Composable fun FineRule() { HorizontalDivider(thickness=.5.dp,color=MaterialTheme.colorScheme.onBackground.copy(.12f)) }
