package com.zalvodor.launcher

import android.app.Activity
import android.view.View
import android.view.WindowInsetsController
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun LauncherRoot(
    requestHome: () -> Unit,
    openAccessibility: () -> Unit,
    vm: LauncherViewModel = viewModel(),
    homeRequest: Int = 0
) {
    val apps by vm.displayApps.collectAsStateWithLifecycle()
    val settings by vm.settings.collectAsStateWithLifecycle()
    var page by remember { mutableStateOf("home") }
    var editingDock by remember { mutableStateOf(false) }
    var editingFocus by remember { mutableStateOf(false) }
    var choosingNotes by remember { mutableStateOf(false) }
    val focusMode = timedFocusActive(settings.focusUntil)
    var actionApp by remember { mutableStateOf<LaunchApp?>(null) }
    var reordering by remember { mutableStateOf(false) }
    val context = LocalContext.current
    val requestPrivateAccess = rememberPrivateAccessRequester()
    val calendarPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        vm.setCalendarPreview(granted)
        // The view model receives the result either way; the toast appears only on denial.
        if (!granted) Toast.makeText(context, "Calendar permission was not granted", Toast.LENGTH_SHORT).show()
    }
    // Without a configured focus list, fall back to up to three communication apps.
    val essentials = remember(apps, settings.focusConfigured, settings.focusApps) {
        // The result keeps the order of apps, not of focusApps, and is empty if no configured id
        // matches.
        if (settings.focusConfigured) apps.filter { it.id in settings.focusApps }
        else apps.filter {
            // Package names are matched case-insensitively, and the first three matches in apps
            // order are kept.
            it.component.packageName.contains("dialer", true) ||
                it.component.packageName.contains("messaging", true) ||
                it.component.packageName.contains("calendar", true)
        }.take(3)
    }
    // In focus mode the essentials replace the full list, and the hidden-app filters below apply
    // on top of them.
    val visibleApps = if (focusMode) essentials else apps
    // Home excludes hidden apps only when protectHiddenApps is set.
    val homeApps = remember(visibleApps, settings.protectHiddenApps, settings.hiddenApps) {
        if (settings.protectHiddenApps) visibleApps.filterNot { it.id in settings.hiddenApps }
        else visibleApps
    }
    // The drawer always excludes hidden apps.
    val drawerApps = remember(visibleApps, settings.hiddenApps) {
        visibleApps.filterNot { it.id in settings.hiddenApps }
    }
    // Every new home request closes any open page, editor or dialog.
    LaunchedEffect(homeRequest) {
        page = "home"
        editingDock = false
        editingFocus = false
        choosingNotes = false
        reordering = false
        actionApp = null
    }
    // Enabled only while something is open; otherwise Back goes to the system. Each press closes
    // one layer, innermost first, and the page returns home last.
    BackHandler(
        enabled = page != "home" || editingDock || editingFocus || choosingNotes || reordering,
        onBack = {
            when {
                reordering -> reordering = false
                choosingNotes -> choosingNotes = false
                editingFocus -> editingFocus = false
                editingDock -> editingDock = false
                else -> page = "home"
            }
        }
    )
    MaterialTheme(colorScheme = remember(settings.theme) { palette(settings.theme) }) {
        val view = LocalView.current
        // Keyed on the theme, so switching themes updates the status bar. Luminance above 0.5
        // selects the light-bar appearance (dark icons); Color.Black has luminance 0, so "Black"
        // and "AMOLED" keep light icons.
        LaunchedEffect(view, settings.theme) {
            // If the view's context is not itself an Activity, for example a wrapper, the cast
            // yields null and the status bar is left unchanged.
            val window = (view.context as? Activity)?.window ?: return@LaunchedEffect
            setLightStatusBarIcons(palette(settings.theme).background.luminance() > 0.5f, window, view)
        }
        actionApp?.let {
            AppActions(it, apps, settings, vm, requestPrivateAccess) { actionApp = null }
        }
        Surface(
            Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            contentColor = MaterialTheme.colorScheme.onBackground
        ) {
            LauncherRootContent(
                reordering,
                choosingNotes,
                editingFocus,
                editingDock,
                page,
                vm,
                context,
                essentials,
                homeApps,
                openAccessibility,
                focusMode,
                apps,
                settings,
                drawerApps,
                requestHome,
                actionApp,
                requestPrivateAccess,
                calendarPermission
            )
        }
    }
}

@Suppress("DEPRECATION")
private fun setLightStatusBarIcons(enabled: Boolean, window: android.view.Window, view: View) {
    // On API 30 and up, the mask limits the change to the light-status-bar flag, so other
    // appearance bits keep their values.
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
        view.windowInsetsController?.setSystemBarsAppearance(
            if (enabled) WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS else 0,
            WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        )
    } else {
        // Older APIs use bitwise or / and-inv so that only the light-status-bar flag changes and
        // the other visibility flags are kept.
        val flags = view.systemUiVisibility
        view.systemUiVisibility = if (enabled) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
    }
}

/**
 * Theme names match exactly and are case-sensitive. Any other value falls back to the default dark
 * scheme.
 */
private fun palette(theme: String): ColorScheme = when (theme) {
    "Black" -> darkColorScheme(background = Color.Black, onBackground = Color(0xFFFFE2B0), surface = Color(0xFF090909), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFD99A3D))
    "AMOLED" -> darkColorScheme(background = Color.Black, onBackground = Color(0xFFFFE2B0), surface = Color(0xFF080808), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFE0A84F))
    "Emerald" -> darkColorScheme(background = Color(0xFF05070D), onBackground = Color(0xFFFFE2B0), surface = Color(0xFF111A1D), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFD99A3D))
    "Deep Space" -> darkColorScheme(background = Color(0xFF090312), onBackground = Color(0xFFE8D9FF), surface = Color(0xFF160E24), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFA977E8))
    "Warm Light" -> lightColorScheme(background = Color(0xFFF8F1E3), onBackground = Color(0xFF211A03), surface = Color(0xFFFFF8EA), onSurface = Color(0xFF211A03), primary = Color(0xFF9D641C), secondary = Color(0xFF28712A))
    "Graphite" -> darkColorScheme(background = Color(0xFF070707), onBackground = Color(0xFFFFE2B0), surface = Color(0xFF101010), onSurface = Color(0xFFFFE2B0), primary = Color(0xFF9D9A8B))
    "Sand" -> lightColorScheme(background = Color(0xFFF4EAD3), onBackground = Color(0xFF2C2504), surface = Color(0xFFFFF7E8), onSurface = Color(0xFF2C2504), primary = Color(0xFF8B5A20), secondary = Color(0xFF28712A))
    "Midnight Blue" -> darkColorScheme(background = Color(0xFF040810), onBackground = Color(0xFFDCE8FF), surface = Color(0xFF0C1424), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFD99A3D))
    "Ivory Modern" -> lightColorScheme(background = Color(0xFFFAFAF7), onBackground = Color(0xFF171719), surface = Color(0xFFFFFFFC), onSurface = Color(0xFF171719), primary = Color(0xFF6F5827), secondary = Color(0xFF51671E))
    "Rose Dusk" -> darkColorScheme(background = Color(0xFF100A10), onBackground = Color(0xFFFFE2E9), surface = Color(0xFF1C1220), onSurface = Color(0xFFFFE2E9), primary = Color(0xFFF0A8BE))
    "Paper Green" -> lightColorScheme(background = Color(0xFFF0F5EC), onBackground = Color(0xFF121714), surface = Color(0xFFFFFBF4), onSurface = Color(0xFF121714), primary = Color(0xFF197351), secondary = Color(0xFF28712A))
    else -> darkColorScheme(background = Color(0xFF020305), onBackground = Color(0xFFFFE2B0), surface = Color(0xFF0E1114), onSurface = Color(0xFFFFE2B0), primary = Color(0xFFD99A3D), secondary = Color(0xFF9FAA4A))
}
