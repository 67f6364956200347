package com.zalvodor.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.util.Date

private val ScreenInset = 32.dp
private val ClockTextSize = 64.sp
private val AppTextSize = 26.sp
private val SupportingTextSize = 14.sp

@Composable
private fun LauncherSurface(
    settings: LauncherSettings,
    appGroups: List<AppGroup>,
    onOpenApp: (String, String) -> Unit,
    onLongPress: () -> Unit,
    onCreateGroup: (String, String, String) -> Unit,
    onDeleteGroup: (String) -> Unit,
    onRenameGroup: (String, String) -> Unit,
    onMoveApp: (String, String, Int) -> Unit,
    onMoveGroup: (String, Int) -> Unit,
) {
    val context = LocalContext.current
    val debugClock = LocalDebugClockText.current
    // Starts at the time of first composition; the receiver below replaces it whenever the system
    // time or time zone changes.
    var now by remember { mutableStateOf(Date()) }
    // Refresh the clock when the system time or time zone changes.
    DisposableEffect(Unit) {
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                now = Date()
            }
        }
        val filter = IntentFilter(Intent.ACTION_TIME_CHANGED).apply {
            addAction(Intent.ACTION_TIMEZONE_CHANGED)
        }
        // ContextCompat requires an explicit export flag, and both time actions are broadcast by
        // the system.
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_EXPORTED)
        // Unregistering here pairs with the registration above, so the receiver lives only while
        // this surface is composed; the Unit key keeps one registration per composition.
        onDispose { context.unregisterReceiver(receiver) }
    }

    // The text colour comes from MainActivity.PALETTE_TEXT, not from palette().
    val foreground = Color(MainActivity.PALETTE_TEXT)
    // A transparent container lets whatever is drawn behind the Scaffold show through.
    Scaffold(containerColor = Color.Transparent, modifier = Modifier) { innerPadding ->
        val bodyFocus = remember { FocusRequester() }
        var groupEditorOpen by remember { mutableStateOf(false) }
        // The surface takes focus itself, so key events pass through the preview handler below
        // before reaching the content.
        val screenModifier = Modifier
            .fillMaxSize()
            .focusRequester(bodyFocus)
            .focusable()
            .onPreviewKeyEvent { event ->
                when {
                    // Returning true consumes every event that is not a key-down, such as key-up,
                    // before any child sees it; only key-down events, Menu included, pass on to
                    // the content.
                    event.type != KeyEventType.KeyDown -> true
                    event.key == Key.Menu -> false
                    else -> false
                }
            }
        // The DEBUG_UI layout shows the same content without the hidden areas.
        if (MainActivity.DEBUG_UI) {
            Box(modifier = screenModifier.padding(innerPadding)) {
                LauncherContent(
                    settings = settings,
                    appGroups = appGroups,
                    now = now,
                    foreground = foreground,
                    debugClock = debugClock,
                    budgetMinutes = MainActivity.previewBudgetBar().first,
                    budgetRemaining = MainActivity.previewBudgetBar().second,
                    unlockRemainingMinutes = MainActivity.previewUnlockRemaining(),
                    onOpenApp = onOpenApp,
                    onLongPress = onLongPress,
                    onCreateGroup = onCreateGroup,
                    onDeleteGroup = onDeleteGroup,
                    onRenameGroup = onRenameGroup,
                    onMoveApp = onMoveApp,
                    onMoveGroup = onMoveGroup,
                )
            }
        } else {
        Box(modifier = screenModifier.padding(innerPadding)) {
            // The hidden areas are enabled only while groupEditorOpen is false; both callbacks do
            // nothing here.
            LauncherHiddenAreas(
                onDefaultLauncher = {},
                onSettings = {},
                enabled = !groupEditorOpen,
            )
            // Drawn after the hidden areas, so in this Box the content sits above them.
            LauncherContent(
                settings = settings,
                appGroups = appGroups,
                now = now,
                foreground = foreground,
                debugClock = debugClock,
                budgetMinutes = MainActivity.previewBudgetBar().first,
                budgetRemaining = MainActivity.previewBudgetBar().second,
                unlockRemainingMinutes = MainActivity.previewUnlockRemaining(),
                onOpenApp = onOpenApp,
                onLongPress = onLongPress,
                onCreateGroup = onCreateGroup,
                onDeleteGroup = onDeleteGroup,
                onRenameGroup = onRenameGroup,
                onMoveApp = onMoveApp,
                onMoveGroup = onMoveGroup,
            )
        }
        }
    }
}

@Composable
private fun PreviewLauncherScreen() {
    // remember keeps this list identical across recompositions.
    val groups = remember {
        listOf(
            previewGroup("books", "Read", 0, listOf("com.example.books" to "Books"), isConfigured = true),
            previewGroup("music", "Music", 1, listOf("com.example.music" to "Music"), isConfigured = true),
            previewGroup("podcasts", "Podcasts", 2, listOf("com.example.podcasts" to "Podcasts"), isConfigured = true),
            previewGroup("focus", "Focus", 3, listOf("com.example.focus" to "Focus"), isConfigured = true),
        )
    }
    LauncherSurface(
        settings = LauncherSettings(theme = "GRAPHITE"),
        appGroups = groups,
        onOpenApp = { _, _ -> },
        onLongPress = {},
        onCreateGroup = { _, _, _ -> },
        onDeleteGroup = {},
        onRenameGroup = { _, _ -> },
        onMoveApp = { _, _, _ -> },
        onMoveGroup = { _, _ -> },
    )
}

private fun previewGroup(
    slotId: String,
    title: String,
    slotOrder: Int,
    apps: List<Pair<String, String>>,
    isConfigured: Boolean = true,
): AppGroup =
    AppGroup(
        id = slotId,
        title = title,
        slotOrder = slotOrder,
        isConfigured = isConfigured,
        apps = apps.mapIndexed { index, (packageName, appTitle) ->
            AppInGroup(
                packageName = packageName,
                displayTitle = appTitle,
                slotId = slotId,
                slotOrder = index,
            )
        },
    )

/**
 * The same four groups as the preview screen, except that books holds a second app.
 */
private fun previewGroups(): List<AppGroup> = listOf(
    previewGroup("books", "Read", 0, listOf("com.example.books" to "Books", "com.example.library" to "Library"), isConfigured = true),
    previewGroup("music", "Music", 1, listOf("com.example.music" to "Music"), isConfigured = true),
    previewGroup("podcasts", "Podcasts", 2, listOf("com.example.podcasts" to "Podcasts"), isConfigured = true),
    previewGroup("focus", "Focus", 3, listOf("com.example.focus" to "Focus"), isConfigured = true),
)

/**
 * Theme names match case-sensitively; any name other than PAPER or GRAPHITE falls back to a black
 * background with the GRAPHITE text colour.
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
