/*
 * Turns a destination name into the matching launcher page and connects that page's callbacks to
 * the view model and to the shared state holders. LauncherRootContent takes the four editor flags
 * and the current page, reduces them to a single destination string and passes it to a
 * DestinationContent built from its own arguments. Every navigation callback only writes one of
 * those holders, such as page, reordering or choosingNotes. The next recomposition then reads the
 * holders again and chooses the page to show. So all pages share the same state objects, and no
 * page calls another page directly.
 */
package com.zalvodor.launcher

import android.Manifest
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
    private val requestPrivateAccess: (() -> Unit) -> Unit,
    private val calendarPermission: ManagedActivityResultLauncher<String, Boolean>
) : @Composable (String) -> Unit {
    /**
     * Each callback is wrapped in remember, so a page gets the same lambda instance across
     * recompositions. A keyed remember, such as remember(vm), builds a new lambda only when one of
     * its keys changes.
     */
    @Composable
    override fun invoke(destination: String) {
        // "drawer" and "search" both show AppsPage and differ only in initialSearch. The else
        // branch covers "settings" and also any unknown page value, so a bad string still shows a
        // usable screen.
        when (destination) {
                "home" -> HomePage(
                    apps = homeApps,
                    settings = settingsState.value,
                    launch = remember(vm) { { app: LaunchApp -> vm.launch(app) } },
                    openApps = remember { { page.value = "drawer" } },
                    lockScreen = remember(context, openAccessibility) {
                        { launcherRootLockScreen(context, openAccessibility) }
                    },
                    openSettings = remember { { page.value = "settings" } },
                    focusMode = focusMode,
                    shortcut = remember(appsState, settingsState, vm, context) {
                        { kind: String -> launcherRootShortcut(vm, context, appsState, settingsState, choosingNotes, kind) }
                    },
                    actions = remember { { app: LaunchApp -> actionApp.value = app } }
                )
                "drawer", "search" -> AppsPage(
                    apps = drawerApps,
                    initialSearch = destination == "search",
                    launch = remember(vm) { { app: LaunchApp -> vm.launch(app) } },
                    back = remember { { page.value = "home" } },
                    aliases = settingsState.value.aliases,
                    actions = remember { { app: LaunchApp -> actionApp.value = app } }
                )
                "notes-picker" -> NotesAppPicker(
                    apps = appsState.value,
                    choose = remember(vm, context) {
                        { app: LaunchApp -> pickNotesApp(vm, context, choosingNotes, app) }
                    },
                    back = remember {
                        {
                            // Leaving the picker clears three holders: the picker flag, the
                            // reorder flag and the selected action app.
                            choosingNotes.value = false
                            // If the reorder flag stayed set, LauncherRootContent would pick
                            // "reorder" and Back would not return to the page underneath.
                            reordering.value = false
                            // Clearing the app closes any action sheet left pending from the page
                            // behind the picker.
                            actionApp.value = null
                        }
                    }
                )
                "reorder" -> ReorderFavorites(
                apps = appsState.value,
                favorites = homeFavorites(appsState.value, settingsState.value),
                save = remember(vm) { { ids: List<String> -> vm.setDock(ids) } },
                back = remember { { reordering.value = false } }
            )

                "home-editor" -> DockEditor(
                apps = appsState.value,
                dock = homeFavorites(appsState.value, settingsState.value),
                save = remember(vm) { { ids: List<String> -> vm.setDock(ids) } },
                back = remember { { editingDock.value = false } }
            )
                "focus-editor" -> DockEditor(
                apps = appsState.value,
                dock = if (settingsState.value.focusConfigured) settingsState.value.focusApps else essentials.map { it.id },
                save = remember(vm) { { ids: List<String> -> vm.setFocusApps(ids) } },
                back = remember { { editingFocus.value = false } },
                title = "Focus apps"
            )
                // Any destination not listed here shows the settings page.
                else -> SettingsPage(
                    settings = settingsState.value,
                    requestHome = requestHome,
                    openAccessibility = openAccessibility,
                    onTheme = remember(vm) { { v: String -> vm.setTheme(v) } },
                    onLabels = remember(vm) { { v: Boolean -> vm.setLabels(v) } },
                    onEditDock = remember { { editingDock.value = true } },
                    back = remember { { page.value = "home" } },
                    focusMode = focusMode,
                    toggleFocus = remember(vm) { { vm.setFocusMinutes(0) } },
                    editFocus = remember { { editingFocus.value = true } },
                    chooseNotes = remember { { choosingNotes.value = true } },
                    onShortcutVisible = remember(vm) { { id: String, visible: Boolean -> vm.setShortcutVisible(id, visible) } },
                    tools = {
                        LauncherTools(
                            apps = appsState.value,
                            settings = settingsState.value,
                            vm = vm,
                            reorder = { reordering.value = true },
                            requestPrivate = requestPrivateAccess,
                            requestCalendar = { calendarPermission.launch(Manifest.permission.READ_CALENDAR) }
                        )
                    }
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
        // The choice is saved before the launch attempt, so it stays stored even when the app
        // fails to open.
        vm.setNotesApp(app.id)
        // The picker flag is cleared before launching. The screen goes back to the page below
        // whether or not the launch works.
        choosingNotes.value = false
        // vm.launch returns false when the app can't be started. In that case the user sees a
        // short toast instead of the launch failing silently.
        if (!vm.launch(app)) Toast.makeText(context, "Unable to open notes app", Toast.LENGTH_SHORT).show()
    }
}

// The whole screen below the theme: the destination of the innermost open layer, in the order in
// which LauncherRoot's Back closes them.
@Composable
internal fun LauncherRootContent(
    reordering: MutableState<Boolean>,
    choosingNotes: MutableState<Boolean>,
    editingFocus: MutableState<Boolean>,
    editingDock: MutableState<Boolean>,
    page: MutableState<String>,
    vm: LauncherViewModel,
    context: Context,
    essentials: List<LaunchApp>,
    homeApps: List<LaunchApp>,
    openAccessibility: () -> Unit,
    focusMode: Boolean,
    appsState: State<List<LaunchApp>>,
    settingsState: State<LauncherSettings>,
    drawerApps: List<LaunchApp>,
    requestHome: () -> Unit,
    actionApp: MutableState<LaunchApp?>,
    requestPrivateAccess: (() -> Unit) -> Unit,
    calendarPermission: ManagedActivityResultLauncher<String, Boolean>,
) {
    // A new DestinationContent is built on every recomposition. It keeps no state of its own, and
    // the lambdas remembered inside invoke belong to this call site in the composition.
    val content = DestinationContent(
        vm, context, essentials, homeApps, openAccessibility, focusMode, appsState, settingsState, drawerApps,
        requestHome, reordering, choosingNotes, actionApp, editingFocus, editingDock, page, requestPrivateAccess,
        calendarPermission
    )
    // A destination is chosen by checking in a fixed order, and the first flag that is true wins.
    // For example, with both reordering and editingDock true the result is "reorder". With all
    // four flags false and page.value equal to "drawer", the drawer shows.
    content(
        when {
            // Reordering comes first, so it covers the notes picker and both editors even while
            // their flags are still set.
            reordering.value -> "reorder"
            // The notes picker can be opened from settings, but it shows over the focus and dock
            // editors.
            choosingNotes.value -> "notes-picker"
            // The focus editor wins over the dock editor when both flags are true.
            editingFocus.value -> "focus-editor"
            // The dock editor is the last flag checked. When it is false, the plain page value
            // decides, including "home", "drawer", "search" and "settings".
            editingDock.value -> "home-editor"
            else -> page.value
        }
    )
}
