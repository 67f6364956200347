/*
 * Hosts a Compose launcher in one activity. LauncherRoot collects apps and settings from
 * LauncherViewModel and derives the focus, home and drawer app lists. It then hands its state
 * holders and callbacks on for drawing. Home intents that arrive while the activity runs bump a
 * counter, and LauncherRoot watches that counter to close every open page, editor and dialog.
 * HomePage, AppsPage, DockEditor, NotesAppPicker and SettingsPage draw the screens from plain
 * values and callbacks. Helpers outside composition open the alarm, calendar and notes shortcuts
 * and lock the screen through the accessibility service.
 */
package com.zalvodor.launcher

import android.app.Activity
import android.app.role.RoleManager
import android.content.BroadcastReceiver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.AlarmClock
import android.provider.CalendarContract
import android.provider.Settings
import android.view.View
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Keeps homeRequest as Compose state, so the LauncherRoot given to setContent recomposes whenever
 * onNewIntent bumps it. The role launcher is registered as a property, which places it before the
 * activity is started, as registerForActivityResult requires.
 */
class MainActivity : FragmentActivity() {
    /**
     * Counts home intents delivered to the running activity. Only changes to the value matter,
     * because LauncherRoot keys a LaunchedEffect on it.
     */
    private var homeRequest by mutableIntStateOf(0)
    /**
     * The result callback is empty, so the outcome of the role request is ignored and the system
     * dialog alone decides.
     */
    private val homeRole =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { }

    // ホームのインテントを受けたら homeRequest を進める
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Intents without the home category leave the counter unchanged, so only a home intent
        // resets the launcher's pages.
        if (intent.hasCategory(Intent.CATEGORY_HOME)) homeRequest++
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // システムUIの表示フラグをすべて解除する
        @Suppress("DEPRECATION")
        window.decorView.systemUiVisibility = 0
        setContent {
            LauncherRoot(
                // デフォルトホーム設定（Android 10+ はシステムの切替ダイアログ）
                requestHome = {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        // RoleManager exists from Android 10, which the surrounding SDK check
                        // guarantees.
                        val rm = getSystemService(RoleManager::class.java)
                        // The request is skipped when the home role is unavailable or already held
                        // by this app, so tapping the action again does nothing once this launcher
                        // is home.
                        if (rm.isRoleAvailable(RoleManager.ROLE_HOME) &&
                            !rm.isRoleHeld(RoleManager.ROLE_HOME)) {
                            homeRole.launch(rm.createRequestRoleIntent(RoleManager.ROLE_HOME))
                        }
                    } else {
                        // Below Android 10 there is no role API, so the system's home settings
                        // screen opens instead.
                        startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
                    }
                },
                // アクセシビリティ設定を開く
                openAccessibility = {
                    startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
                },
                homeRequest = homeRequest,
            )
        }
    }
}

/**
 * Sizes shared by every page: the pages inset their content by ScreenInset, app names and headings
 * use AppTextSize, and captions use SupportingTextSize.
 */
private val ScreenInset = 32.dp
private val ClockTextSize = 76.sp
private val AppTextSize = 26.sp
private val SupportingTextSize = 14.sp

/**
 * Maps a theme name to a colour scheme. PAPER is the only light scheme. Any other name gets a dark
 * scheme, and everything except GRAPHITE, including AMOLED and unknown names, gets a pure black
 * background. LauncherRoot reads the background's luminance from this scheme to choose the status
 * bar icon colour.
 */
private fun palette(theme: String): ColorScheme {
    return when (theme) {
        "PAPER" -> lightColorScheme(
            background = Color(0xFFF3F0E9),
            surface = Color(0xFFF3F0E9),
            onBackground = Color(0xFF292824),
            primary = Color(0xFF292824),
        )
        "GRAPHITE" -> darkColorScheme(
            background = Color(0xFF191A18),
            surface = Color(0xFF191A18),
            onBackground = Color(0xFFE2E1DC),
            primary = Color(0xFFE2E1DC),
        )
        else -> darkColorScheme(
            background = Color.Black,
            surface = Color.Black,
            onBackground = Color(0xFFE2E1DC),
            primary = Color(0xFFE2E1DC),
        )
    }
}

/**
 * Root of the UI. It collects apps and settings and narrows the app list for focus mode, home and
 * drawer. It resets to home on every new homeRequest and unwinds Back one layer at a time before
 * leaving home alone.
 */
@Composable
fun LauncherRoot(
    requestHome: () -> Unit,
    openAccessibility: () -> Unit,
    vm: LauncherViewModel = viewModel(),
    homeRequest: Int = 0
) {
    // The state holders themselves go to LauncherRootContent, which reads and sets them.
    val appsState = vm.displayApps.collectAsStateWithLifecycle()
    val apps by appsState
    val settingsState = vm.settings.collectAsStateWithLifecycle()
    val settings by settingsState
    // Plain remember, not rememberSaveable, so the page and the editor flags return to their
    // defaults when the activity is recreated. Page names are plain strings, and this function
    // only ever tests for "home".
    val pageState = remember { mutableStateOf("home") }
    var page by pageState
    val editingDockState = remember { mutableStateOf(false) }
    var editingDock by editingDockState
    val editingFocusState = remember { mutableStateOf(false) }
    var editingFocus by editingFocusState
    val choosingNotesState = remember { mutableStateOf(false) }
    var choosingNotes by choosingNotesState
    // Computed on every composition from the saved focusUntil. It switches which list feeds
    // visibleApps below.
    val focusMode = timedFocusActive(settings.focusUntil)
    // The app whose actions are open. A non-null value draws AppActions, and that dialog's closing
    // lambda sets this back to null.
    val actionAppState = remember { mutableStateOf<LaunchApp?>(null) }
    var actionApp by actionAppState
    val reorderingState = remember { mutableStateOf(false) }
    var reordering by reorderingState
    val context = LocalContext.current
    val requestPrivateAccess = rememberPrivateAccessRequester()
    // Both grants and denials go to setCalendarPreview, so a refused permission also turns the
    // preview off and then shows a toast.
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        vm.setCalendarPreview(granted)
        if (!granted) Toast.makeText(context, "Calendar permission was not granted", Toast.LENGTH_SHORT).show()
    }
    // Without a configured focus list, fall back to up to three communication apps.
    val essentials = remember(apps, settings.focusConfigured, settings.focusApps) {
        // Filtering apps keeps the order of the apps list, not the order in which the ids were
        // chosen.
        if (settings.focusConfigured) apps.filter { it.id in settings.focusApps }
        else apps.filter {
            it.component.packageName.contains("dialer", true) ||
                it.component.packageName.contains("messaging", true) ||
                it.component.packageName.contains("calendar", true)
        }.take(3)
    }
    // In focus mode the home and drawer lists below start from essentials instead of every app.
    val visibleApps = if (focusMode) essentials else apps
    val homeApps = remember(visibleApps, settings.protectHiddenApps, settings.hiddenApps) {
        // Hidden apps leave home only when protectHiddenApps is on. Without it, they stay on home
        // and are missing only from the drawer.
        if (settings.protectHiddenApps) visibleApps.filterNot { it.id in settings.hiddenApps }
        else visibleApps
    }
    val drawerApps = remember(visibleApps, settings.hiddenApps) {
        // The drawer always drops hidden apps, whatever the protection flag says. Example: hiding
        // app X with protection off removes X from drawerApps but keeps it in homeApps.
        visibleApps.filterNot { it.id in settings.hiddenApps }
    }
    // Every new home request closes any open page, editor or dialog.
    LaunchedEffect(homeRequest) {
        // Also runs on first composition, when every value is already at its default, so it
        // changes nothing then.
        page = "home"
        editingDock = false
        editingFocus = false
        choosingNotes = false
        reordering = false
        actionApp = null
    }
    // Enabled only away from home or with an editor open, so Back on the plain home page falls
    // through to the activity's default handling.
    BackHandler(
        enabled = page != "home" || editingDock || editingFocus || choosingNotes || reordering,
        onBack = {
            when {
                // Each press closes one layer, innermost first: reordering, the notes picker, the
                // focus editor, the dock editor, and last the page. Example: on settings with the
                // dock editor open, the first Back closes the editor and the second returns home.
                reordering -> reordering = false
                choosingNotes -> choosingNotes = false
                editingFocus -> editingFocus = false
                editingDock -> editingDock = false
                else -> page = "home"
            }
        }
    )
    // The scheme is rebuilt only when the theme name changes.
    MaterialTheme(colorScheme = remember(settings.theme) { palette(settings.theme) }) {
        val view = LocalView.current
        // Keyed on view and theme, so the status bar icons follow every theme switch.
        LaunchedEffect(view, settings.theme) {
            // When the view's context is not an Activity there is no window to style, and the
            // effect ends early.
            val window = (view.context as? Activity)?.window ?: return@LaunchedEffect
            // A light background needs dark icons. Luminance above 0.5 is true for PAPER's
            // off-white and false for the black and graphite backgrounds.
            setLightStatusBarIcons(palette(settings.theme).background.luminance() > 0.5f, window, view)
        }
        // AppActions receives the full app list, not the focus-narrowed one.
        actionApp?.let {
            AppActions(it, apps, settings, vm, requestPrivateAccess) { actionApp = null }
        }
        Surface(
            Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground
        ) {
            // Arguments are passed by position, and several share a type: four
            // MutableState<Boolean> holders and two List<LaunchApp> lists. Their order must
            // therefore match the callee's parameter order.
            LauncherRootContent(
                reorderingState,
                choosingNotesState,
                editingFocusState,
                editingDockState,
                pageState,
                vm,
                context,
                essentials,
                homeApps,
                openAccessibility,
                focusMode,
                appsState,
                settingsState,
                drawerApps,
                requestHome,
                actionAppState,
                requestPrivateAccess,
                calendarPermission
            )
        }
    }
}

/**
 * On Android 11 and newer, sets or clears only the light-status-bar appearance bit through the
 * insets controller. Older versions flip the same flag in the systemUiVisibility mask.
 */
@Suppress("DEPRECATION")
private fun setLightStatusBarIcons(enabled: Boolean, window: android.view.Window, view: View) {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        // The second argument is a mask that limits the change to APPEARANCE_LIGHT_STATUS_BARS, so
        // other appearance bits stay as they are. A null controller skips the update.
        view.windowInsetsController?.setSystemBarsAppearance(
            if (enabled) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        val flags = view.systemUiVisibility
        // OR sets the bit and AND with its inverse clears it, so other visibility flags already on
        // the view survive.
        view.systemUiVisibility = if (enabled) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

/**
 * Plain getters and setters over the state holders let code outside composition read and write
 * them without property delegates. A write still triggers recomposition like a direct assignment.
 */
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
internal fun launcherRootShortcut(
    vm: LauncherViewModel,
    context: android.content.Context,
    apps: State<List<LaunchApp>>,
    settings: State<LauncherSettings>,
    choosingNotes: MutableState<Boolean>,
    kind: String,
) {
    // The notes shortcut launches a chosen app through the view model. vm.launch returns false
    // when it could not start the app, and that shows a toast.
    if (kind == "notes") {
        // Looks up the saved notesApp id among the current apps, so a choice that is no longer in
        // the list yields null.
        val app = launcherRootApps(apps).firstOrNull { it.id == launcherRootSettings(settings).notesApp }
        // A missing notes app opens the picker instead of failing.
        if (app == null) setLauncherRootChoosingNotes(choosingNotes, true) else if (!vm.launch(app)) {
            Toast.makeText(context, "Unable to open notes app", Toast.LENGTH_SHORT).show()
        }
        // The return keeps notes out of the intent path below.
        return
    }

    // Any kind other than "alarm" opens the calendar here, because notes has already returned.
    val intent = if (kind == "alarm") Intent(AlarmClock.ACTION_SHOW_ALARMS)
    else Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(CalendarContract.CONTENT_URI.buildUpon().appendPath("time").build(), System.currentTimeMillis()))
    // ActivityNotFoundException means nothing handles the intent, and SecurityException means a
    // handler this app may not start. The toast names the kind, for example "No alarm app is
    // installed". Other exceptions are not caught.
    try { context.startActivity(intent) } catch (_: android.content.ActivityNotFoundException) {
        Toast.makeText(context, "No $kind app is installed", Toast.LENGTH_SHORT).show()
    } catch (_: SecurityException) {
        Toast.makeText(context, "Unable to open $kind", Toast.LENGTH_SHORT).show()
    }
}

/**
 * Locks through the accessibility service's instance. Below Android 9 it only warns. Without an
 * instance it asks the user to enable the service and opens accessibility settings. If lock() does
 * not return true, it warns again.
 */
internal fun launcherRootLockScreen(context: android.content.Context, onOpenAccessibility: () -> Unit) {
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
 * A text-only button with a 48 dp minimum touch target. description replaces the spoken label and
 * defaults to the visible text.
 */
@Composable
fun QuietAction(label: String, action: () -> Unit, description: String = label) { Box(Modifier.heightIn(min=48.dp).widthIn(min=48.dp).semantics{contentDescription=description}.clickable(role=Role.Button,onClick=action).padding(vertical=12.dp),contentAlignment=Alignment.CenterStart){Text(label,color=MaterialTheme.colorScheme.onBackground.copy(.68f),fontSize=SupportingTextSize,fontWeight=FontWeight.Medium)} }

/**
 * Uppercases with the default locale, so case mapping follows local rules.
 */
@Composable fun SectionLabel(label: String) { Text(label.uppercase(Locale.getDefault()),color=MaterialTheme.colorScheme.onBackground.copy(.65f),fontSize=SupportingTextSize,fontWeight=FontWeight.Medium,letterSpacing=2.sp) }

/**
 * Hairline divider drawn in the ink colour at 12% alpha.
 */
@Composable fun FineRule() { HorizontalDivider(thickness=.5.dp,color=MaterialTheme.colorScheme.onBackground.copy(.12f)) }

// The home page: the clock and focus label, the pinned and suggested app lists,
// the shortcut row and the bottom action row. Double-tapping empty space locks
// the screen.
@Composable
internal fun HomePage(
    apps: List<LaunchApp>,
    settings: LauncherSettings,
    launch: (LaunchApp) -> Unit,
    openApps: () -> Unit,
    lockScreen: () -> Unit,
    openSettings: () -> Unit,
    focusMode: Boolean,
    shortcut: (String) -> Unit,
    actions: (LaunchApp) -> Unit,
) {
    // Fallback favorites. Each keyword contributes the first app whose package contains it,
    // duplicates are dropped, and other apps in list order fill the rest up to four. Example:
    // dialer and camera matches plus five other apps give dialer, camera and the first two others.
    val defaults = remember(apps) {
        val preferred = listOf("dialer", "messaging", "camera", "chrome")
            .mapNotNull { keyword ->
                apps.firstOrNull { it.component.packageName.contains(keyword, ignoreCase = true) }
            }.distinctBy { it.id }
        // The count passed to take never goes negative, because four keywords yield at most four
        // preferred apps.
        preferred + apps.filterNot { app -> preferred.any { it.id == app.id } }.take(4 - preferred.size)
    }
    // Id lookup for the configured dock, rebuilt whenever the app list changes.
    val appsById = remember(apps) { apps.associateBy { it.id } }
    val dockConfigured = settings.dockConfigured
    val dock = settings.dock
    // In focus mode every passed app is pinned, and LauncherRoot has already narrowed those apps
    // to essentials. A configured dock keeps its saved order and silently drops ids that have no
    // matching app.
    val pinned = remember(apps, appsById, focusMode, dockConfigured, dock, defaults) {
        when {
            focusMode -> apps
            dockConfigured -> dock.mapNotNull(appsById::get)
            else -> defaults
        }
    }
    // Keyed on the whole settings object, so any settings change recomputes the suggestions.
    val suggestions = remember(apps, settings) { suggestionsFor(apps, settings) }
    val showAlarm = settings.showAlarm
    val showCalendar = settings.showCalendar
    val showNotes = settings.showNotes
    // Shortcuts keep the fixed order alarm, calendar, notes. Each string is both the button label
    // and the kind later passed to shortcut.
    val shortcuts = remember(showAlarm, showCalendar, showNotes) {
        listOfNotNull(
            "alarm".takeIf { showAlarm },
            "calendar".takeIf { showCalendar },
            "notes".takeIf { showNotes },
        )
    }
    // The whole screen listens for double taps to lock. The spacer below repeats the detector for
    // the gap under the clock.
    Box(
        Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onDoubleTap = { lockScreen() }) },
    ) {
        // Modifiers apply outside in: system bar insets first, then the side inset, then the extra
        // top and bottom space.
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = ScreenInset)
                .padding(start = 0.dp, top = 28.dp, end = 0.dp, bottom = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // weight(1f) lets the clock take the row's spare width while the focus label keeps
                // its own size at the end.
                Column(Modifier.weight(1f)) {
                    ClockLabel(showCalendar = settings.showCalendarPreview)
                }
                if (focusMode) Box(Modifier.padding(top = 16.dp)) {
                    SectionLabel("focus")
                }
            }
            // The weights split the leftover height 0.7 to 3 between this gap and the app list.
            // The list therefore gets about 3 / 3.7, or 81%.
            Spacer(
                Modifier
                    .weight(0.7f)
                    .fillMaxWidth()
                    .pointerInput(Unit) { detectTapGestures(onDoubleTap = { lockScreen() }) },
            )
            SectionLabel(if (focusMode) "essentials" else "favorites")
            Spacer(Modifier.height(16.dp))
            LazyColumn(
                Modifier.weight(3f),
                contentPadding = PaddingValues(bottom = 20.dp),
            ) {
                // An empty pinned list shows a one-line hint, with different wording in focus
                // mode.
                if (pinned.isEmpty()) item {
                    Text(
                        if (focusMode) {
                            "add apps once in all apps, then focus becomes calm"
                        } else {
                            "tap all apps once to set favorites"
                        },
                        color = MutedInk,
                        style = MaterialTheme.typography.bodySmall,
                    )
                } else items(pinned, key = { it.id }) { app ->
                    AppName(app, launch, actions, settings, pinned = true)
                }
                // Suggestions never show in focus mode. Their keys carry a prefix so that an app
                // both pinned and suggested does not repeat a LazyColumn key, which Compose
                // rejects.
                if (!focusMode && suggestions.isNotEmpty()) {
                    item { Spacer(Modifier.height(24.dp)); SectionLabel("suggested") }
                    items(suggestions, key = { "suggested-${it.id}" }) { app ->
                        AppName(app, launch, actions, settings, pinned = false)
                    }
                }
            }
            FineRule()
            // The whole row disappears when every shortcut is hidden in settings.
            if (shortcuts.isNotEmpty()) Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 0.dp, top = 8.dp, end = 0.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(28.dp),
                verticalAlignment = Alignment.Top,
            ) {
                shortcuts.forEach { shortcutName ->
                    QuietAction(
                        shortcutName,
                        action = { shortcut(shortcutName) },
                    )
                }
            }
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
            // In focus mode only the visible text changes. The action and the spoken description
            // stay the same.
            QuietAction(
                if (focusMode) "focus apps" else "all apps",
                action = openApps,
                description = "App drawer",
            )
            QuietAction(
                "settings",
                action = openSettings,
                description = "Settings",
            )
            }
        }
    }
}

// Muted text, as the other screens write onBackground at 0.65 alpha.
private val MutedInk: Color
    /**
     * A composable getter, so it reads the current theme each time it is used instead of fixing
     * one colour.
     */
    @Composable get() = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f)

// One app on home: its label opens it on tap and offers its actions on long press. Compact spacing
// (showLabels) tightens the rows; a suggestion is set in the muted colour, a favorite in full ink.
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun AppName(app: LaunchApp, launch: (LaunchApp) -> Unit, actions: (LaunchApp) -> Unit, settings: LauncherSettings, pinned: Boolean) {
    // Tap launches and long press opens actions. A single line with an ellipsis stops long labels
    // from wrapping and changing the row height.
    Text(
        app.label,
        Modifier
            .fillMaxWidth()
            .combinedClickable(onLongClick = { actions(app) }, onClick = { launch(app) })
            .padding(vertical = if (settings.showLabels) 4.dp else 10.dp),
        color = if (pinned) MaterialTheme.colorScheme.onBackground else MutedInk,
        fontSize = AppTextSize,
        fontFamily = FontFamily.Serif,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
    )
}

// The drawer's rows: matches[index] drawn as on home, with the default spacing.
private object DrawerRows {
    /**
     * A fresh default LauncherSettings fixes showLabels to false, so drawer rows ignore the
     * compact-spacing choice. Every row is drawn as pinned, in full ink.
     */
    @Composable
    fun AppsPageItem(matches: List<LaunchApp>, index: Int, actions: (LaunchApp) -> Unit, launch: (LaunchApp) -> Unit) =
        AppName(matches[index], launch, actions, LauncherSettings(), pinned = true)
}

// Vertical letter strip: one equally weighted row per letter, sized to fit the available height.
@Composable
private fun AlphabetIndex(
    letters: List<Char>,
    available: Set<Char>,
    selected: Char?,
    modifier: Modifier = Modifier,
    onSelect: (Char) -> Unit,
    onTouch: (Char?) -> Unit
) {
    // rememberUpdatedState lets the long-running gesture loop call the latest callbacks.
    // pointerInput restarts only when letters changes, so without it the loop would keep the first
    // lambdas.
    val select by rememberUpdatedState(onSelect)
    val touch by rememberUpdatedState(onTouch)
    BoxWithConstraints(
        modifier = modifier
            .testTag("alphabet-index")
            .pointerInput(letters) {
                // Maps the pointer's vertical position onto a letter while the finger is down.
                awaitEachGesture {
                    // With no letters, lastIndex is -1 and coerceIn would be given an empty range,
                    // so the gesture is ignored.
                    if (letters.isEmpty()) return@awaitEachGesture
                    var change = awaitFirstDown()
                    var current: Char? = null
                    while (change.pressed) {
                        // The row is y divided by the strip height, times the letter count,
                        // clamped so that drags above or below the strip pick the first or last
                        // letter. Example: 27 letters over 540 px with y at 100 give 100 / 540 ×
                        // 27 = 5.0, which is index 5, 'E'.
                        val index = (change.position.y / size.height * letters.size).toInt()
                            .coerceIn(0, letters.lastIndex)
                        val letter = letters[index]
                        // touch fires only when the letter under the finger changes, not on every
                        // move.
                        if (letter != current) {
                            current = letter
                            touch(letter)
                        }
                        // Consuming the change stops other pointer handlers from also reacting to
                        // the drag.
                        change.consume()
                        // Follows the same pointer id. If that pointer is missing from the next
                        // event, the loop ends as if the finger had lifted.
                        change = awaitPointerEvent().changes.firstOrNull { it.id == change.id } ?: break
                    }
                    // On release, the last letter touched is selected and the touch ends.
                    current?.let { select(it) }
                    // Clearing the touch removes the enlarged letter overlay in AppsPage.
                    touch(null)
                }
            }
    ) {
        val density = LocalDensity.current
        // Each letter's text is 80% of its row height, capped at SupportingTextSize. Example: 540
        // dp over 27 letters gives 20 dp rows and 16 sp text at font scale 1, which is capped to
        // 14 sp.
        val perRowHeight = maxHeight / letters.size
        val letterSize = with(density) { (perRowHeight * 0.8f).toSp() }
        val clampedLetterSize = if (letterSize.value < SupportingTextSize.value) letterSize else SupportingTextSize

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            letters.forEach { letter ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .semantics {
                            // Each letter is its own accessible button, so screen readers can jump
                            // without dragging. The visible Text clears its semantics so the
                            // letter is not read twice.
                            contentDescription = if (letter == '#') "Numbers and other app names" else "Apps starting with $letter"
                            role = Role.Button
                            onClick(label = "Jump to $letter") { select(letter); true }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    val weight = if (selected != null && letter == selected) FontWeight.Bold else FontWeight.Normal
                    // Alpha is 1 for the selected letter, 0.65 for letters that have results and
                    // 0.25 for letters that have none.
                    val alpha = if (selected == null || letter != selected) {
                        if (available.contains(letter)) 0.65f else 0.25f
                    } else 1f
                    Text(
                        text = letter.toString(),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = alpha),
                        fontSize = clampedLetterSize,
                        fontWeight = weight,
                        lineHeight = clampedLetterSize,
                        modifier = Modifier.clearAndSetSemantics { }
                    )
                }
            }
        }
    }
}

/**
 * Edits a list of up to six app ids. Changes stay in a local copy until Save, which calls save and
 * then back. Cancel leaves without saving. A change to the saved dock discards unsaved edits.
 */
@Composable
internal fun DockEditor(
    apps: List<LaunchApp>,
    dock: List<String>,
    save: (List<String>) -> Unit,
    back: () -> Unit,
    title: String = "Home apps",
) {
    // Working copy of the dock selection, reset whenever the saved dock changes.
    var selected by remember(dock) { mutableStateOf(dock) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ScreenInset),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            QuietAction("cancel", back, "Cancel")
            QuietAction("Save", {
                save(selected)
                back()
            })
        }
        Text(
            text = title,
            fontSize = AppTextSize,
            fontFamily = FontFamily.Serif,
            modifier = Modifier.padding(top = 20.dp),
        )
        Text(
            text = "${selected.size} / 6 selected",
            fontSize = SupportingTextSize,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )
        FineRule()
        LazyColumn(modifier = Modifier.weight(1F)) {
            items(apps, key = { it.id }, contentType = { "app-toggle" }) { app ->
                val active = app.id in selected
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // New ids go to the end, so taps set the dock order. Once six are
                            // selected, take(6) drops the newly added seventh, and the tap has no
                            // effect. Tapping an active app removes it.
                            selected = if (active) selected - app.id else (selected + app.id).take(6)
                        }
                        .padding(vertical = 22.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(app.label, fontSize = AppTextSize)
                    Text(
                        text = if (active) "shown" else "hidden",
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                    )
                }
                FineRule()
            }
        }
    }
}

// A full-width row that toggles like a switch, showing the label and whether it is shown or hidden.
@Composable
private fun ShortcutVisibility(
    label: String,
    visible: Boolean,
    change: (Boolean) -> Unit
) {
    // toggleable passes the flipped value to change on each tap. The Switch role lets
    // accessibility services announce the row as on or off.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = visible,
                role = Role.Switch,
                onValueChange = change
            )
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = SupportingTextSize
        )
        Text(
            text = if (visible) "shown" else "hidden",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            fontSize = SupportingTextSize
        )
    }
}

// Forwarders that call each screen and section composable again with the same
// arguments, and the read/write accessors for the developer switch state.
private fun showDeveloperValue(showDeveloper: MutableState<Boolean>): Boolean = showDeveloper.value

private fun setShowDeveloper(showDeveloper: MutableState<Boolean>, value: Boolean) {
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
    launch: (LaunchApp) -> Unit,
    openApps: () -> Unit,
    lockScreen: () -> Unit,
    openSettings: () -> Unit,
    focusMode: Boolean,
    shortcut: (String) -> Unit,
    actions: (LaunchApp) -> Unit
) {
    // Passed by position: openApps, lockScreen and openSettings share a type, so their
    // order must match HomePage's own parameters.
    HomePage(apps,    settings, launch, openApps, lockScreen, openSettings, focusMode, shortcut, actions)
}

@Composable
private fun appsPageBody(
    apps: List<LaunchApp>,
    initialSearch: Boolean,
    launch: (LaunchApp) -> Unit,
    back: () -> Unit,
    aliases: Map<String, String>,
    actions: (LaunchApp) -> Unit
) {
    // AppsPage takes launch before back. Their lambda types differ, so swapping them would not
    // compile.
    AppsPage(apps, initialSearch, launch, back, aliases, actions)
}

@Composable
private fun dockEditorBody(
    apps: List<LaunchApp>,
    dock: List<String>,
    save: (List<String>) -> Unit,
    back: () -> Unit,
    title: String
) {
    // The title is always passed here, so DockEditor's default title is never used through this
    // path.
    DockEditor(apps,    dock, save, back, title)
}

@Composable
private fun settingsPageBody(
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
    // Arguments are passed by position. toggleFocus and editFocus share a type, so swapping them
    // would still compile but wire the wrong action.
    SettingsPage(settings, requestHome, openAccessibility, onTheme, onLabels, onEditDock, back, focusMode, toggleFocus, editFocus, chooseNotes, onShortcutVisible, tools)
}

@Composable
private fun launcherRootBody(
    requestHome: () -> Unit,
    openAccessibility: () -> Unit,
    vm: LauncherViewModel,
    homeRequest: Int
) {
    // homeRequest is forwarded as is.
    LauncherRoot(requestHome, openAccessibility, vm, homeRequest)
}

@Composable
private fun clockLabelBody(
    showCalendar: Boolean
) {
    // showCalendar is handed straight to ClockLabel, which only uses it to enable the calendar
    // preview.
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
    apps: List<LaunchApp>,
    choose: (LaunchApp) -> Unit,
    back: () -> Unit
) {
    NotesAppPicker(apps, choose, back)
}

@Composable
private fun shortcutVisibilityBody(
    label: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit
) {
    // The names checked and onCheckedChange map onto ShortcutVisibility's visible and change.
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
    // The positional order matches AlphabetIndex: letters, available, selected, modifier,
    // onSelect, onTouch.
    AlphabetIndex(letters, availableLetters, activeLetter, modifier, onLetter, onActiveLetterChange)
}

/**
 * Shows the time as HH:mm and an uppercased short date. It re-reads the clock every second while
 * started and ends with the optional calendar preview.
 */
@Composable
private fun ClockLabel(showCalendar: Boolean) {
    // Each tick stores a new Date with different milliseconds, so equality fails and the text
    // recomposes every second even when the minute is unchanged.
    val now = remember { mutableStateOf(Date()) }
    val locale = Locale.getDefault()
    // The formatters are created once per locale, and a locale change builds new ones.
    val timeFormat = remember(locale) { SimpleDateFormat("HH:mm", locale) }
    val dateFormat = remember(locale) { SimpleDateFormat("EEE, d MMM", locale) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle

    // Refresh the clock only while the screen is at least started.
    LaunchedEffect(lifecycle) {
        // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and restarts
        // it on return, so the clock is current as soon as the screen is visible again.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                now.value = Date()
                // One-second ticks keep the shown minute at most about a second behind the real
                // change.
                delay(1_000L)
            }
        }
    }
    // Reassigned on every recomposition, which the ticks cause each second, so the current default
    // time zone is picked up without recreating the formatters.
    timeFormat.timeZone = TimeZone.getDefault()
    dateFormat.timeZone = timeFormat.timeZone

    Text(
        text = timeFormat.format(now.value),
        fontFamily = FontFamily.Serif,
        fontSize = ClockTextSize,
        fontWeight = FontWeight.Normal,
        letterSpacing = (-3).sp,
    )
    Text(
        text = dateFormat.format(now.value).uppercase(locale),
        modifier = Modifier.padding(top = 6.dp),
        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
        fontSize = SupportingTextSize,
        letterSpacing = 1.8.sp,
    )
    // enabled comes from settings.showCalendarPreview through HomePage.
    CalendarPreview(enabled = showCalendar)
}

// The search page, AppsPage: the search field, the filtered app list, the letter
// index beside it and the jump-to-letter behaviour.

/** Search page: a search field, the filtered app list and a letter index for jumping. */
@Composable
fun AppsPage(
    apps: List<LaunchApp>,
    initialSearch: Boolean,
    launch: (LaunchApp) -> Unit,
    back: () -> Unit,
    aliases: Map<String, String>,
    actions: (LaunchApp) -> Unit,
) {
    // Only the query is saved across recreation. The jump job and the held letter below are plain
    // remembers and start empty again.
    val query = rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The scroll started from the letter index, kept so it can be cancelled.
    val jumpJob = remember { mutableStateOf<Job?>(null) }
    // Letter currently held on the index, shown as an overlay.
    val touchedLetter = remember { mutableStateOf<Char?>(null) }
    // Aliases lowercased once, not on every keystroke of the filter below.
    val normalizedAliases = remember(aliases) {
        aliases.mapValues { (_, alias) -> alias.lowercase() }
    }
    // A blank query returns apps unchanged. Otherwise searchLabel is compared as is against the
    // lowercased, trimmed needle. Example: labels gmail, maps and notes with query "ma" give maps
    // first, as a prefix hit, then gmail as a substring hit, and notes is dropped.
    val matches = remember(query.value, apps, normalizedAliases) {
        val needle = query.value.trim().lowercase()
        if (needle.isEmpty()) {
            apps
        } else {
            // Stable partition: label-prefix matches ahead of other matches,
            // list order preserved within each group.
            val prefixed = ArrayList<LaunchApp>()
            val contained = ArrayList<LaunchApp>()
            for (app in apps) {
                val label = app.searchLabel
                when {
                    // Prefix wins, so an app whose label starts with the needle is never also
                    // placed in the contained group.
                    label.startsWith(needle) -> prefixed.add(app)
                    // Aliases are only checked for containment, never for a prefix, so an
                    // alias-only match always sorts after the label-prefix matches.
                    label.contains(needle)
                    || (normalizedAliases[app.id]?.contains(needle) == true) -> contained.add(app)
                }
            }
            prefixed.addAll(contained)
            prefixed
        }
    }
    // One initial per result, in list order. It feeds both the letter index and the letter shown
    // for the current scroll position.
    val initials = remember(matches) { matches.map { it.initial } }
    // Index of the first result for each initial, recomputed on every filter change.
    val letterIndex = remember(initials) {
        // Keeps the first position of each initial. Example: initials A, A, C give A at 0 and C at
        // 2, and B gets no entry.
        buildMap<Char, Int> {
            initials.forEachIndexed { index, letter ->
                if (!containsKey(letter)) put(letter, index)
            }
        }
    }
    // A fixed strip of 27 letters. '#' sorts before 'A' as a Char, which the forward search in
    // appsPageJumpTo relies on.
    val alphabet = remember { listOf('#') + ('A'..'Z').toList() }
    // A new result list starts at the top and drops any jump in progress.
    LaunchedEffect(matches) {
        // The old jump is cancelled first, so it cannot scroll the new list after the reset.
        jumpJob.value?.cancel()
        touchedLetter.value = null
        listState.scrollToItem(0)
    }
    // Focus and the keyboard are requested only when the page opens for search. A null keyboard
    // controller skips showing the keyboard.
    LaunchedEffect(initialSearch) {
        if (initialSearch) {
            focus.requestFocus()
            keyboard?.show()
        }
    }
    // Stacks the back action, the search field, the result count and the list. The keyboard's Go
    // action launches the first match, which is the first prefix hit when one exists, and does
    // nothing when there are no results.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = ScreenInset, end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        QuietAction("back", back, "Back")
        // Search field in the headline style, set in serif.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),
            keyboardActions = KeyboardActions(onGo = {
                matches.firstOrNull()?.let(launch)
            }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            textStyle = MaterialTheme.typography.headlineMedium.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontFamily = FontFamily.Serif,
                fontSize = AppTextSize,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 24.dp)
                .focusRequester(focus)
                .padding(vertical = 20.dp),
            decorationBox = { inner ->
                Box {
                    // The placeholder is drawn under the field while the query is empty. inner()
                    // is always called, so the editable text stays composed.
                    if (query.value.isEmpty()) {
                        Text(
                            "Search apps",
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
                            fontFamily = FontFamily.Serif,
                            fontSize = AppTextSize,
                        )
                    }
                    inner()
                }
            },
        )
        FineRule()
        Text(
            text = "${matches.size} apps",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
            fontSize = SupportingTextSize,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        // The letter index only shows for the full, unfiltered list.
        val indexOnScreen = query.value.isBlank() && matches.isNotEmpty()
        // Supplies maxHeight for the list's bottom padding.
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // With the index shown, the end padding clears its 40 dp strip. The bottom padding of
            // height minus 56 dp lets late letter groups scroll up to the top. Example: 600 dp
            // gives 544 dp of padding, and any height under 80 dp floors it at 24 dp.
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = if (indexOnScreen) 48.dp else 24.dp),
                contentPadding = PaddingValues(
                    bottom = if (indexOnScreen) {
                        (maxHeight - 56.dp).coerceAtLeast(24.dp)
                    } else {
                        24.dp
                    },
                ),
            ) {
                items(
                    count = matches.size,
                    key = { matches[it].id },
                    contentType = { "app" },
                ) { index ->
                    DrawerRows.AppsPageItem(matches, index, actions, launch)
                }
            }
            if (indexOnScreen) {
                // Initial of the first visible row.
                val visibleLetter by remember(initials, listState) {
                    // Recomputed only when the first visible index changes. getOrNull gives null
                    // when that index is past the initials.
                    derivedStateOf { initials.getOrNull(listState.firstVisibleItemIndex) }
                }
                // A held letter wins over the scroll position.
                val guide = touchedLetter.value ?: visibleLetter
                // Selecting hides the keyboard and jumps. Touching only updates the held letter
                // that drives the overlay and the highlight.
                AlphabetIndex(
                    letters = alphabet,
                    available = letterIndex.keys,
                    selected = guide,
                    onSelect = { letter ->
                        keyboard?.hide()
                        appsPageJumpTo(matches, letterIndex, alphabet, scope, jumpJob, listState, letter)
                    },
                    onTouch = { touchedLetter.value = it },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(40.dp),
                )
                // Enlarged copy of the held letter beside the index.
                touchedLetter.value?.let { held ->
                    Text(
                        text = held.toString(),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontFamily = FontFamily.Serif,
                        fontSize = ClockTextSize,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 56.dp)
                            .background(MaterialTheme.colorScheme.background)
                            .padding(12.dp)
                            // Hidden from accessibility services.
                            .clearAndSetSemantics { },
                    )
                }
            }
        }
    }
}

// State accessors for the apps page (query, jump job and touched letter) and the helper
// that scrolls the app list to the position of a chosen letter.
private fun readQuery(query: MutableState<String>): String = query.value

/**
 * Accessors over the same state objects AppsPage remembers. Writes through them recompose readers
 * just as direct assignment does.
 */
private fun writeQuery(query: MutableState<String>, q: String) {
    query.value = q
}

private fun readJumpJob(jumpJobState: MutableState<Job?>): Job? = jumpJobState.value

private fun writeJumpJob(jumpJobState: MutableState<Job?>, job: Job?) {
    jumpJobState.value = job
}

private fun readTouchedLetter(touchedLetter: MutableState<Char?>): Char? = touchedLetter.value

private fun writeTouchedLetter(touchedLetter: MutableState<Char?>, c: Char?) {
    touchedLetter.value = c
}

/** Scrolls the list to the first item of the given letter, cancelling any earlier jump. */
private fun appsPageJumpTo(
    results: List<LaunchApp>,
    letterPos: Map<Char, Int>,
    availableLetters: List<Char>,
    scope: CoroutineScope,
    jumpJob: MutableState<Job?>,
    listState: LazyListState,
    letter: Char,
) {
    // With no results there is nothing to scroll to, and any earlier jump keeps running.
    if (results.isEmpty()) return

    // The fallback chain is the letter's own first row, then the first later letter in the strip
    // that has results, then the largest first-row index, which is the start of the last letter
    // group. Example: with A at 0 and D at 5, picking B jumps to 5, and picking Z, with nothing
    // after it, also lands on 5.
    val target = letterPos[letter]
        // If letter doesn't exist, jump to the next available letter
        ?: availableLetters.dropWhile { it <= letter }.firstNotNullOfOrNull { letterPos[it] }
        // If still not found, jump to the end
        ?: letterPos.values.maxOrNull() ?: 0

    // Cancelling before launching keeps only the latest jump running.
    readJumpJob(jumpJob)?.cancel()
    // The new job is stored so that the next jump or a new result list can cancel it.
    writeJumpJob(jumpJob, scope.launch {
        listState.scrollToItem(target)
    })
}

/**
 * Lists every app as a text button. choose receives the tapped app, and saving or closing is left
 * to the caller.
 */
@Composable
internal fun NotesAppPicker(
    apps: List<LaunchApp>,
    choose: (LaunchApp) -> Unit,
    back: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ScreenInset),
    ) {
        QuietAction("back", back, "Back")

        Text(
            text = "Notes app",
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
            fontSize = AppTextSize,
            fontFamily = FontFamily.Serif,
        )

        Text(
            text = "Choose the app your notes shortcut opens.",
            modifier = Modifier.padding(bottom = 24.dp),
            fontSize = SupportingTextSize,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
        )

        FineRule()

        LazyColumn(modifier = Modifier.weight(1f)) {
            items(
                items = apps,
                key = { it.id },
                contentType = { "app" },
            ) { app ->
                QuietAction(
                    app.label,
                    { choose(app) },
                    "Make ${app.label} your notes app",
                )

                FineRule()
            }
        }
    }
}

/**
 * A scrolling settings column. Every change leaves through callbacks. The only local state is the
 * flag that expands the about section, which is saved across recreation.
 */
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
    // rememberSaveable keeps the about section open or closed across recreation.
    var showDeveloper by rememberSaveable { mutableStateOf(false) }
    val context = LocalContext.current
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
            // Theme names double as stored values and labels. lowercase followed by an uppercase
            // first character turns "AMOLED" into "Amoled".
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
        // showLabels is shown as "Compact spacing". When on, home app rows shrink from 10 dp to 4
        // dp of vertical padding.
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
        // The end action appears only while focus is active.
        if (focusMode) QuietAction("End focus mode", toggleFocus)
        QuietAction("Choose essential apps", editFocus)
        Text(
            "Focus shows only your essentials in this launcher. End focus to restore the full list. Task shortcuts remain available.",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            fontSize = SupportingTextSize,
            lineHeight = 20.sp
        )

        Spacer(Modifier.height(16.dp))
        // A slot filled by the caller, drawn at the end of the focus section.
        tools()

        Spacer(Modifier.height(24.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("shortcuts")
        // These kind strings must match the ones HomePage builds and launcherRootShortcut tests,
        // or the toggles will not line up with the shortcuts.
        ShortcutVisibility("Alarm", settings.showAlarm) { onShortcutVisible("alarm", it) }
        ShortcutVisibility("Calendar", settings.showCalendar) { onShortcutVisible("calendar", it) }
        ShortcutVisibility("Notes", settings.showNotes) { onShortcutVisible("notes", it) }
        QuietAction("Choose notes app", chooseNotes)

        Spacer(Modifier.height(32.dp))
        FineRule()
        Spacer(Modifier.height(24.dp))
        SectionLabel("screen lock")
        Text("Double tap empty home space to lock", Modifier.padding(vertical = 18.dp), fontSize = SupportingTextSize)
        // Opens accessibility settings, where the lock service must be enabled before double-tap
        // locking works.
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
        // Flips the local flag, which shows or hides the developer details below.
        QuietAction(if (showDeveloper) "Hide developer details" else "About developer", { showDeveloper = !showDeveloper })
        if (showDeveloper) {
            Text("Jordan Lee", fontSize = AppTextSize, fontFamily = FontFamily.Serif, modifier = Modifier.padding(top = 8.dp, bottom = 8.dp))
            Text("Developer & maker building practical apps, tools and digital experiences.", color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f), fontSize = SupportingTextSize, lineHeight = 20.sp)
            QuietAction("Visit website ↗", {
                // Catching RuntimeException also covers ActivityNotFoundException, so a device
                // with no browser shows a toast instead of crashing.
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
