package com.zalvodor.launcher

import android.content.Context
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

// Page body for whichever launcher destination is currently active.
private class DestinationContent(
    private val vm: LauncherViewModel,
    private val context: Context,
    private val essentials: List<LaunchApp>,
    private val homeApps: List<LaunchApp>,
    private val openAccessibility: () -> Unit,
    private val focusMode: Boolean,
    private val appsState: State<List<LaunchApp>>,
    private val settingsState: State<LauncherSettings>,
    private val drawerApps: List<LaunchApp>,
    private val requestHome: () -> Unit,
    private val reordering: MutableState<Boolean>,
    private val choosingNotes: MutableState<Boolean>,
    private val actionApp: MutableState<LaunchApp?>,
    private val editingFocus: MutableState<Boolean>,
    private val editingDock: MutableState<Boolean>,
    private val page: MutableState<String>,
    private val requestPrivateAccess: ((() -> Unit)) -> Unit,
    private val calendarPermission: ManagedActivityResultLauncher<String, Boolean>
) : @Composable (String) -> Unit {
    /**
     * Lambdas in remember without keys keep the first instance for their call site, so they keep
     * writing to the MutableState objects they first captured. Keyed ones are rebuilt when vm,
     * context or the passed state holders change.
     */
    @Composable
    override fun invoke(destination: String) {
        // Destination names are plain strings and must match the values written to page here
        // ("home", "drawer", "settings").
        when (destination) {
                "home" -> HomePage(
                    essentials = homeApps,
                    settings = settingsState.value,
                    openApp = remember(vm) { { app: LaunchApp -> vm.launch(app) } },
                    showAll = remember { { page.value = "drawer" } },
                    requestAccessibility = remember(context, openAccessibility) {
                        // Keyed on both inputs so a new openAccessibility callback replaces the
                        // remembered action instead of calling a stale one.
                        accessibilityAction(context, openAccessibility)
                    },
                    openSettings = remember { { page.value = "settings" } },
                    focusMode = focusMode,
                    openNotes = remember(appsState, settingsState, vm, context) {
                        // The State holders are passed rather than their values, so the action
                        // reads the current app list and settings when it runs. It does not need
                        // rebuilding on every list or settings change.
                        openNotesAction(vm, context, appsState, settingsState, choosingNotes)
                    },
                    onLongPress = remember { { app: LaunchApp -> actionApp.value = app } }
                )
                "drawer", "search" -> AppsPage(
                    apps = drawerApps,
                    openedWithSearch = destination == "search",
                    onOpenApp = remember(vm) { { app: LaunchApp -> vm.launch(app) } },
                    onHome = remember { { page.value = "home" } },
                    aliases = settingsState.value.aliases,
                    onLongPress = remember { { app: LaunchApp -> actionApp.value = app } }
                )
                // Any destination not listed here shows the settings page.
                else -> SettingsPage(
                    settings = settingsState.value,
                    requestHome = requestHome,
                    requestAccessibility = openAccessibility,
                    setGlassBlur = remember(vm) { { v: Float -> vm.setGlassBlur(v) } },
                    setHomeApps = remember(vm) { { ids: List<String> -> vm.setHomeApps(ids) } },
                    editDock = remember { { editingDock.value = true } },
                    onHome = remember { { page.value = "home" } },
                    focusMode = focusMode,
                    toggleFocus = remember(vm) { { vm.setFocusMinutes(0) } },
                    startTimer = remember { { editingFocus.value = true } },
                    requestNotesPicker = remember { { choosingNotes.value = true } },
                    setAlias = remember(vm) { { id: String, alias: String -> vm.setAlias(id, alias) } },
                    extras = {
                        SettingsExtras(
                            vm = vm,
                            requestPrivateAccess = requestPrivateAccess,
                            context = context,
                            calendarPermission = calendarPermission,
                            appsState = appsState,
                            settingsState = settingsState,
                            reordering = reordering
                        )
                    }
                )
                "notes-picker" -> NotesAppPicker(
                    apps = appsState.value,
                    chooseApp = remember(vm, context) {
                        { app: LaunchApp -> pickNotesApp(vm, context, choosingNotes, app) }
                    },
                    cancel = remember {
                        {
                            // Cancelling clears the reorder flag and any long-pressed app as well,
                            // so no other overlay is left open behind the picker.
                            choosingNotes.value = false
                            reordering.value = false
                            actionApp.value = null
                        }
                    }
                )
                "reorder" -> ReorderFavorites(
                apps = appsState.value,
                selected = homeFavorites(appsState.value, settingsState.value),
                move = remember(vm) { reorderAction(vm) },
                onHome = remember { { reordering.value = false } }
            )

                "home-editor" -> DockEditor(
                apps = appsState.value,
                selected = homeFavorites(appsState.value, settingsState.value),
                save = remember(vm) { { ids: List<String> -> vm.setDock(ids) } },
                onHome = remember { { editingDock.value = false } }
            )
                "focus-editor" -> DockEditor(
                apps = appsState.value,
                selected = if (settingsState.value.focusConfigured) settingsState.value.focusApps else essentials.map { it.id },
                save = remember(vm) { { ids: List<String> -> vm.setFocusApps(ids) } },
                onHome = remember { { editingFocus.value = false } },
                title = "Focus apps"
            )
        }
    }

    // Stores the chosen notes app, closes the picker and opens the app, warning if it can't be launched.
    private fun pickNotesApp(
        vm: LauncherViewModel,
        context: Context,
        choosingNotes: MutableState<Boolean>,
        app: LaunchApp
    ) {
        // The notes app id is saved before launching, so the choice persists even when the launch
        // fails.
        vm.setNotesApp(app.id)
        // The picker closes whether or not the launch succeeds.
        choosingNotes.value = false
        // launch returns false when the app could not be opened, and only then is the toast shown.
        if (!vm.launch(app)) Toast.makeText(context, "Unable to open notes app", Toast.LENGTH_SHORT).show()
    }
}
