/*
 * Drives the home screen through LauncherUi: what shows at start, launches and the hourly usage
 * they record, back and Home handling, the double-tap lock, the shortcut row, the notes shortcut,
 * the default-launcher request and the refresh after an install. App starts are checked through
 * DeviceLauncherApps.started, and other intents through the activity's started-intent queue.
 */
package com.zalvodor.launcher

import android.accessibilityservice.AccessibilityService
import android.app.Application
import android.app.role.RoleManager
import android.content.Intent
import android.net.Uri
import android.provider.AlarmClock
import android.provider.Settings
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Calendar

class HomeTest : LauncherUi() {

    @Test
    fun startShowsClockDateFavoritesAndShortcuts() {
        waitForText("Phone")
        // Matches any text of two digits, a colon and two digits, so the check holds at any time
        // of day.
        compose.onNode(SemanticsMatcher("clock") { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.any { Regex("\\d\\d:\\d\\d").matches(it.text) } == true
        }).assertExists()
        compose.onNodeWithText("FAVORITES").assertExists()
        // Dialer, messaging, camera and chrome come first; Maps and the others stay in the drawer.
        assertTrue(top("Phone") < top("Messages") && top("Messages") < top("Camera") && top("Camera") < top("Chrome"))
        // Home shows four favorites by default, so the fifth default app stays off it.
        assertEquals(0, count("Maps"))
        for (label in listOf("alarm", "calendar", "notes", "all apps", "settings")) compose.onNodeWithText(label).assertExists()
    }

    @Test
    fun launchCountsTheHourAndAFailedLaunchChangesNothing() {
        waitForText("Camera")
        click("Camera")
        // Usage is keyed "hour|id"; a launch during 14:00–14:59 counts under "14|" followed by the
        // camera id.
        val key = "${Calendar.getInstance().get(Calendar.HOUR_OF_DAY)}|${Apps.id("com.android.camera")}"
        waitFor { Apps.settings().usageByHour[key] == 1 }
        assertEquals(listOf("com.android.camera"), DeviceLauncherApps.started)

        // From here, starting this package throws: launch returns false, and the usage map must
        // keep only the camera entry.
        DeviceLauncherApps.broken += "com.android.chrome"
        assertFalse(vm.launch(Apps.app("Chrome", "com.android.chrome")))
        // Lets any work queued by the failed launch finish before the map is read.
        compose.waitForIdle()
        assertEquals(mapOf(key to 1), Apps.settings().usageByHour)
    }

    @Test
    fun backClosesTheInnermostLayerAndHomeClosesEverything() {
        click("settings"); click("Choose home apps")
        compose.onNodeWithText("Home apps").assertExists()
        // One back press closes only the top editor and leaves settings open.
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Choose essential apps").assertExists()
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("FAVORITES").assertExists()

        click("settings"); click("Choose essential apps")
        compose.onNodeWithText("Focus apps").assertExists()
        val home = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        // Delivered as a new intent to the running activity, as a Home press is, and it closes
        // every layer at once.
        compose.activityRule.scenario.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, home) }
        compose.onNodeWithText("FAVORITES").assertExists()
        assertEquals(0, count("Focus apps"))
    }

    @Test
    fun doubleTapLocksThroughTheServiceOrOpensAccessibilitySettings() {
        waitForText("Phone")
        // Double-taps near the right edge, a tenth of the way down, away from the app rows.
        val emptySpace = { compose.onRoot().performTouchInput { doubleClick(Offset(width - 4f, height * 0.1f)) } }
        emptySpace()
        // Without the accessibility service running, the double tap opens accessibility settings
        // and shows a toast.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted()?.action)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Enable"))

        // Starts and rebinds the launcher's accessibility service; the next double tap must use
        // its lock-screen action and start no activity.
        val service = Robolectric.setupService(LauncherAccessibility::class.java)
        service.onRebind(null)
        try {
            emptySpace()
            assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_LOCK_SCREEN), shadowOf(service).globalActionsPerformed)
            assertNull(nextStarted())
        } finally {
            // In finally so the service is torn down even when an assertion fails.
            service.onDestroy()
        }
    }

    @Test
    fun shortcutsOpenSystemScreensAndNotesAsksForAnApp() {
        click("alarm")
        assertEquals(AlarmClock.ACTION_SHOW_ALARMS, nextStarted()?.action)
        click("calendar")
        assertTrue(nextStarted()!!.data.toString().startsWith("content://com.android.calendar/time/"))
        // From here Robolectric throws ActivityNotFoundException for intents that no activity
        // resolves, so the alarm shortcut fails and shows a toast.
        shadowOf(Apps.context as Application).checkActivities(true)
        click("alarm")
        assertEquals("No alarm app is installed", ShadowToast.getTextOfLatestToast())
        click("notes")
        // With no notes app saved, the shortcut asks for one instead of starting anything.
        compose.onNodeWithText("Choose the app your notes shortcut opens.").assertExists()
    }

    @Test
    fun choosingANotesAppSavesAndOpensIt() {
        click("notes")
        click("Éclair Notes")
        // Choosing saves the app and starts it at once; the next press starts it directly without
        // asking.
        waitFor { Apps.settings().notesApp == Apps.id("org.example.notes") }
        assertEquals(listOf("org.example.notes"), DeviceLauncherApps.started)
        click("notes")
        assertEquals(listOf("org.example.notes", "org.example.notes"), DeviceLauncherApps.started)
    }

    @Test
    fun setAsDefaultLauncherAsksForTheHomeRoleAndScreenLockOpensAccessibility() {
        // Makes the shadow RoleManager report the home role as available, so the launcher can
        // request it.
        shadowOf(activity.getSystemService(RoleManager::class.java)).addAvailableRole(RoleManager.ROLE_HOME)
        click("settings")
        scrollClick("Set as default launcher")
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, nextStarted()?.action)
        scrollClick("Enable screen lock")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, nextStarted()?.action)
    }

    @Test
    fun anInstalledPackageRefreshesTheAppList() {
        click("all apps")
        waitForText("7 apps")
        // Installing changes only the shadow's list; the broadcast that follows should make the
        // drawer reload, going from 7 to 8 apps.
        Apps.install("Weather", "org.example.weather")
        Apps.context.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.weather")))
        waitForText("8 apps")
        compose.onNodeWithText("Weather").assertExists()
    }
}
