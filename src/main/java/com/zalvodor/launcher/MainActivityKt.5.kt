package com.zalvodor.launcher

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SettingsPage(
    settings: LauncherSettings,
    requestHome: () -> Unit,
    openAccessibility: () -> Unit,
    onTheme: (String) -> Unit,
    onLabels: (Boolean) -> Unit,
    onEditDock: () -> Unit,
    back: () -> Unit,
    focusMode: Boolean,
    toggleFocus: () -> Unit,
    editFocus: () -> Unit,
    chooseNotes: () -> Unit,
    onShortcutVisible: (String, Boolean) -> Unit,
    tools: @Composable () -> Unit
) {
    // Saved across configuration changes, so the developer details stay open after rotation.
    var showDeveloper by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
    // Insets are applied before verticalScroll, so they sit outside the scrolling area and content
    // never scrolls under the system bars. Scrolling is needed because the sections together are
    // taller than most screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = ScreenInset),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        QuietAction("back", back, "Back")
        Text("Minimalistic settings", fontSize = AppTextSize, fontFamily = FontFamily.Serif, modifier = Modifier.padding(top = 20.dp, bottom = 32.dp))

        SectionLabel("appearance")
        Row(
            Modifier.padding(vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(24.dp),
            verticalAlignment = Alignment.Top
        ) {
            // These keys must match settings.theme exactly, in upper case. Only the displayed text
            // is reformatted: "GRAPHITE" shows as "Graphite", while onTheme still receives
            // "GRAPHITE".
            listOf("AMOLED", "GRAPHITE", "PAPER").forEach { theme ->
                Text(
                    theme.lowercase().replaceFirstChar { it.uppercase() },
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = if (settings.theme == theme) 1f else 0.65f),
                    fontSize = SupportingTextSize,
                    fontWeight = if (settings.theme == theme) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier
                        .selectable(settings.theme == theme, role = Role.RadioButton, onClick = { onTheme(theme) })
                        .padding(vertical = 12.dp)
                )
            }
        }
        // The whole row is one Switch target. It reads settings.showLabels, and onLabels receives
        // the new value, so "on" means showLabels is true.
        Row(
            Modifier
                .fillMaxWidth()
                .toggleable(settings.showLabels, role = Role.Switch, onValueChange = onLabels)
                .padding(vertical = 18.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Text("Compact spacing", Modifier.weight(1f), fontSize = SupportingTextSize)
            Text(if (settings.showLabels) "on" else "off", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), fontSize = SupportingTextSize)
        }
        QuietAction("Choose home apps", onEditDock)

        Spacer(Modifier.height(24.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("focus")
        // Shown only while focus mode is active. This page offers no way to start focus mode.
        if (focusMode) QuietAction("End focus mode", toggleFocus)
        QuietAction("Choose essential apps", editFocus)
        Text(
            "Focus shows only your essentials in this launcher. End focus to restore the full list. Task shortcuts remain available.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            fontSize = SupportingTextSize,
            lineHeight = 20.sp
        )

        Spacer(Modifier.height(16.dp))
        // Caller-supplied content goes inside the focus section, after its explanation and before
        // the shortcuts divider.
        tools()

        Spacer(Modifier.height(24.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("shortcuts")
        // The lowercase key passed to onShortcutVisible tells the handler which shortcut flag to
        // change. The visible label differs from the key only by case.
        ShortcutVisibility("Alarm", settings.showAlarm) { onShortcutVisible("alarm", it) }
        ShortcutVisibility("Calendar", settings.showCalendar) { onShortcutVisible("calendar", it) }
        ShortcutVisibility("Notes", settings.showNotes) { onShortcutVisible("notes", it) }
        QuietAction("Choose notes app", chooseNotes)

        Spacer(Modifier.height(32.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("screen lock")
        Text("Double tap empty home space to lock", Modifier.padding(vertical = 18.dp), fontSize = SupportingTextSize)
        QuietAction("Enable screen lock", openAccessibility)
        Text("Enable Accessibility access on Android 9+. Wake and unlock use your phone's usual settings, fingerprint, face or PIN.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), fontSize = SupportingTextSize, lineHeight = 20.sp)

        Spacer(Modifier.height(32.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("system")
        QuietAction("Set as default launcher", requestHome)
        Text("Screen lock uses optional Accessibility access. Screen content is never read or saved.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), fontSize = SupportingTextSize)

        Spacer(Modifier.height(32.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("about")
        QuietAction(if (showDeveloper) "Hide developer details" else "About developer", { showDeveloper = !showDeveloper })
        // The content below is composed only while the toggle is open. It is hidden again each
        // time the page is freshly created, since showDeveloper starts false.
        if (showDeveloper) {
            Text("Jordan Lee", fontSize = AppTextSize, fontFamily = FontFamily.Serif, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            Text("Developer & maker building practical apps, tools and digital experiences.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), fontSize = SupportingTextSize, lineHeight = 20.sp)
            QuietAction("Visit website ↗", {
                // startActivity throws ActivityNotFoundException, a RuntimeException, when no app
                // handles ACTION_VIEW. The toast replaces a crash in that case.
                try {
                    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://developer.example/")))
                } catch (e: RuntimeException) {
                    Toast.makeText(context, "Unable to open the website", Toast.LENGTH_SHORT).show()
                }
            }, "Open Jordan Lee's website")
        }

        Text("Minimalistic Launcher · offline · no ads", Modifier.padding(vertical = 32.dp), color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.35f), fontSize = SupportingTextSize)
    }
}
