package com.zalvodor.launcher

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

// Forwarders that call each screen and section composable again with the same
// arguments, and the read/write accessors for the developer switch state.
private fun showDeveloperValue(showDeveloper: MutableState<Boolean>): Boolean = showDeveloper.value

private fun setShowDeveloper(showDeveloper: MutableState<Boolean>, value: Boolean) {
    // Writing a MutableState schedules recomposition of every composable that read this state.
    showDeveloper.value = value
}

@Composable
private fun sectionLabelBody(
    label: String
) {
    SectionLabel(label)
}

@Composable
private fun homePageBody(
    apps: List<LaunchApp>,
    settings: LauncherSettings,
    onOpen: (LaunchApp) -> Unit,
    openApps: () -> Unit,
    openFilesBoolean: () -> Unit,
    openNotesBoolean: () -> Unit,
    runGlobalSearch: Boolean,
    onPin: (LaunchApp) -> Unit,
    onDetails: (LaunchApp) -> Unit
) {
    // Passed by position: openApps, openFilesBoolean and openNotesBoolean share a type, so their
    // order must match HomePage's own parameters.
    HomePage(apps,    settings, onOpen, openApps, openFilesBoolean, openNotesBoolean, runGlobalSearch, onPin, onDetails)
}

@Composable
private fun appsPageBody(
    apps: List<LaunchApp>,
    runGlobalSearch: Boolean,
    onOpen: (LaunchApp) -> Unit,
    openHome: () -> Unit,
    body: Map<Char, List<LaunchApp>>,
    onJump: (Char) -> Unit
) {
    AppsPage(apps, runGlobalSearch, onOpen, openHome, body, onJump)
}

@Composable
private fun dockEditorBody(
    apps: List<LaunchApp>,
    currentDock: List<String>,
    onSave: (List<String>) -> Unit,
    onBack: () -> Unit,
    selectedHomeLabel: String
) {
    // Passed by position, so the order must match DockEditor's parameters.
    DockEditor(apps,    currentDock, onSave, onBack, selectedHomeLabel)
}

@Composable
private fun settingsPageBody(
    settings: LauncherSettings,
    onBack: () -> Unit,
    requestDefaultHome: () -> Unit,
    selectSort: (LauncherAppSort) -> Unit,
    selectNotesApp: (Boolean) -> Unit,
    chooseWallpaper: () -> Unit,
    clearWallpaper: () -> Unit,
    isDefaultHome: Boolean,
    moveHomeUp: () -> Unit,
    moveHomeDown: () -> Unit,
    openHiddenApps: () -> Unit,
    changeShortcut: (String, Boolean) -> Unit,
    changeSetting: (String, Boolean) -> Unit
) {
    // Arguments are passed by position. moveHomeUp and moveHomeDown share a type, and so do
    // changeShortcut and changeSetting, so swapping either pair would still compile but wire the
    // wrong action.
    SettingsPage(settings, onBack, requestDefaultHome, selectSort, selectNotesApp, chooseWallpaper, clearWallpaper, isDefaultHome, moveHomeUp, moveHomeDown, openHiddenApps, changeShortcut, changeSetting)
}

@Composable
private fun launcherRootBody(
    opensDefaultHomeSettings: () -> Unit,
    openAccessibility: () -> Unit,
    vm: LauncherViewModel,
    settingsPicker: Int
) {
    // settingsPicker is forwarded as is.
    LauncherRoot(opensDefaultHomeSettings, openAccessibility, vm, settingsPicker)
}

@Composable
private fun clockLabelBody(
    showCalendar: Boolean
) {
    ClockLabel(showCalendar)
}

@Composable
private fun quietActionBody(
    label: String,
    action: () -> Unit,
    description: String
) {
    QuietAction(label, action, description)
}

@Composable
private fun notesAppPickerBody(
    notesPackages: List<LaunchApp>,
    chooseNotesApp: (LaunchApp) -> Unit,
    back: () -> Unit
) {
    NotesAppPicker(notesPackages, chooseNotesApp, back)
}

@Composable
private fun shortcutVisibilityBody(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    ShortcutVisibility(label, checked, onCheckedChange)
}

@Composable
private fun alphabetIndexBody(
    letters: List<Char>,
    availableLetters: Set<Char>,
    activeLetter: Char?,
    modifier: Modifier,
    onLetter: (Char) -> Unit,
    onActiveLetterChange: (Char?) -> Unit
) {
    // activeLetter may be null and is forwarded unchanged. onActiveLetterChange takes Char?, so it
    // can report null as well.
    AlphabetIndex(letters, availableLetters, activeLetter, modifier, onLetter, onActiveLetterChange)
}
