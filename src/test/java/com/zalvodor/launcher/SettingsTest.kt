/*
 * Drives the settings screen and app actions through LauncherUi, checking each change in the
 * stored settings and on screen. Covered are hiding, favorites, renaming, theme and spacing, the
 * dock and focus editors, reordering, the device check for private apps and backups, suggestions,
 * the calendar preview, backup files and recreation of the activity. Writes land in the
 * background, so most steps click and then waitFor a stored value; toggle finds a switch by the
 * screen position of its label.
 */
package com.zalvodor.launcher

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.util.Calendar

class SettingsTest : LauncherUi() {
    private val node = { text: String -> compose.onNodeWithText(text) }
    // The switch on the label's line.
    private fun toggle(label: String) {
        // Scrolls the label into view first, so its bounds and the switches' are measured in the
        // same position.
        val y = node(label).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
        val switches = compose.onAllNodes(isToggleable())
        // The first switch whose vertical span contains the label's centre line.
        val index = switches.fetchSemanticsNodes().indexOfFirst { y in it.boundsInRoot.top..it.boundsInRoot.bottom }
        switches[index].performClick()
    }
    private fun back() = compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    private fun ids(vararg pkgs: String) = pkgs.map(Apps::id)

    /**
     * Reads one pixel near the right edge, halfway down, after the UI has settled.
     */
    private fun backgroundIsLight(): Boolean {
        var light = false
        compose.waitForIdle()
        compose.activityRule.scenario.onActivity {
            val view = it.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // and takes the low byte, blue in ARGB, and binds tighter than >; white gives 0xFF,
            // above 0x80, and black gives 0.
            light = bitmap.getPixel(view.width - 2, view.height / 2) and 0xFF > 0x80
        }
        return light
    }

    @Test
    fun appActionsHideAndChangeFavorites() {
        // A long press opens the app's action menu; Camera is a default favorite, so the menu
        // offers removal.
        node("Camera").performTouchInput { longClick() }
        for (label in listOf("App info", "Rename & search aliases", "Remove from favorites")) node(label).assertExists()
        click("Hide from All Apps")
        // Hiding keeps the app in the dock but drops it from the drawer, so 7 apps become 6.
        waitFor { Apps.settings().hiddenApps == setOf(Apps.id("com.android.camera")) }
        click("all apps")
        waitForText("6 apps")
        node("Maps").performTouchInput { longClick() }
        click("Add to favorites")
        // Adding makes the dock explicit: the four defaults, the hidden camera included, then
        // Maps.
        waitFor { Apps.settings().dock == ids("com.android.dialer", "com.google.android.apps.messaging", "com.android.camera", "com.android.chrome", "com.google.android.apps.maps") }
    }

    @Test
    fun renameAndAliasesShowOnHomeAndInSearch() {
        waitForText("Phone")
        node("Phone").performTouchInput { longClick() }
        click("Rename & search aliases")
        // The spaces around the name are trimmed before saving, and home then shows the new name.
        node("Name").performTextInput("  Dialer  ")
        node("Aliases").performTextInput("call")
        click("Save")
        waitForText("Dialer")
        assertEquals(mapOf(Apps.id("com.android.dialer") to "Dialer"), Apps.settings().names)
        assertEquals(mapOf(Apps.id("com.android.dialer") to "call"), Apps.settings().aliases)
    }

    @Test
    fun settingsThemeSpacingShortcutsAndAbout() {
        waitForText("Messages")
        // The gap between home rows before any change, compared again after compact spacing.
        val gap = top("Messages") - top("Phone")
        click("settings")
        click("Paper")
        waitFor { Apps.settings().theme == "PAPER" }
        assertTrue(backgroundIsLight())
        click("Compact spacing")
        toggle("Alarm")
        scrollClick("About developer")
        node("Jordan Lee").assertExists()
        // Waits until both writes are stored: labels shown and the alarm shortcut off.
        waitFor { Apps.settings().run { showLabels && !showAlarm } }
        back()
        assertEquals(0, count("alarm"))
        // Compact spacing must bring the rows closer than the gap measured at the start.
        assertTrue(top("Messages") - top("Phone") < gap)
        compose.onNodeWithText("settings").performClick()
        click("Amoled")
        waitFor { Apps.settings().theme == "AMOLED" }
        assertFalse(backgroundIsLight())
    }

    @Test
    fun dockEditorSavesUpToSixAppsShownInThatOrder() {
        click("settings"); click("Choose home apps")
        // Starts from the four default favorites.
        node("4 / 6 selected").assertExists()
        // Phone deselects, three picks reach six, and the second Phone click is refused at the
        // limit.
        for (label in listOf("Phone", "Maps", "Gmail", "Éclair Notes", "Phone")) click(label)
        node("6 / 6 selected").assertExists()
        click("Save")
        // The remaining defaults keep their order, followed by the new picks in the order they
        // were chosen.
        val dock = ids("com.google.android.apps.messaging", "com.android.camera", "com.android.chrome", "com.google.android.apps.maps", "com.google.android.gm", "org.example.notes")
        waitFor { Apps.settings().dock == dock }
        back()
        assertEquals(0, count("Phone"))
        assertTrue(top("Messages") < top("Maps") && top("Maps") < top("Gmail"))
    }

    @Test
    fun focusShowsOnlyEssentialsUntilEnded() {
        click("settings")
        scrollClick("25 min")
        // 24 minutes instead of 25 leaves slack for the time between the click and the check.
        waitFor { Apps.settings().focusUntil > System.currentTimeMillis() + 24 * 60_000 }
        back()
        waitForText("ESSENTIALS")
        // Focus shows only the essentials, and the camera is not one of them yet.
        assertEquals(0, count("Camera"))
        click("focus apps")
        // The two default essentials, messaging and the dialer.
        waitForText("2 apps")
        back()
        click("settings")
        click("Choose essential apps")
        node("Focus apps").assertExists()
        click("Camera"); click("Save")
        // The camera is added after the existing essentials.
        waitFor { Apps.settings().focusApps == ids("com.google.android.apps.messaging", "com.android.dialer", "com.android.camera") }
        click("End focus mode")
        waitFor { Apps.settings().focusUntil == 0L }
        back()
        waitForText("FAVORITES")
    }

    @Test
    fun reorderFavoritesWithMoveActionsAndDragging() {
        click("settings")
        scrollClick("Reorder favorites")
        val row = compose.onNode(hasAnyChild(hasText("Phone")) and SemanticsMatcher.keyIsDefined(SemanticsActions.CustomActions))
        val moveDown = row.fetchSemanticsNode().config[SemanticsActions.CustomActions].single { it.label == "Move down" }
        // Custom actions run on the UI thread; this one moves Phone below Messages.
        compose.runOnUiThread { moveDown.action() }
        // Hold Chrome, then drag it up two rows.
        val rowHeight = top("Chrome") - top("Camera")
        // Holding for a second starts the drag; two rows up puts this row above Phone and Camera,
        // matching the dock saved below.
        node("Chrome").performTouchInput { down(center); advanceEventTime(1_000); moveBy(Offset(0f, -2 * rowHeight)); up() }
        click("Save")
        waitFor { Apps.settings().dock == ids("com.google.android.apps.messaging", "com.android.chrome", "com.android.dialer", "com.android.camera") }
    }

    @Test
    fun privateAppsOpenOnlyAfterTheDeviceCheck() {
        click("settings")
        toggle("Private hidden apps")
        // Turning protection on opens the device check first, and the setting stays off until the
        // check succeeds.
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        assertFalse(Apps.settings().protectHiddenApps)
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { Apps.settings().protectHiddenApps }

        scrollClick("Manage hidden apps & aliases")
        // The hidden-apps screen also waits for the check, so the click alone doesn't show it.
        assertEquals(0, count("Hidden apps & aliases"))
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitForText("Hidden apps & aliases")
    }

    @Test
    fun suggestionsListTheAppsOfThisHourUntilCleared() {
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // One launch this hour, recorded before the setting is on; Maps isn't a favorite, so it
        // can be suggested.
        runBlocking { SettingsRepository(Apps.context).recordLaunch(Apps.id("com.google.android.apps.maps"), hour) }
        click("settings")
        toggle("Suggestions by time")
        waitFor { Apps.settings().showSuggestions }
        back()
        waitForText("SUGGESTED")
        node("Maps").assertExists()
        click("settings")
        scrollClick("Clear suggestion history")
        // Clearing empties the whole usage map, and the SUGGESTED section goes away.
        waitFor { Apps.settings().usageByHour.isEmpty() }
        back()
        assertEquals(0, count("SUGGESTED"))
    }

    @Test
    fun nextCalendarEventShowsAfterThePermission() {
        // The permission is granted, and the resolver answers every query with one event an hour
        // ahead (3,600,000 ms).
        shadowOf(Apps.context as Application).grantPermissions(Manifest.permission.READ_CALENDAR)
        shadowOf(Apps.context.contentResolver).setCursor(EventCursor("Dentist", System.currentTimeMillis() + 3_600_000))
        click("settings")
        toggle("Next calendar event")
        waitFor { Apps.settings().showCalendarPreview }
        back()
        waitFor { compose.onAllNodes(hasText("Dentist", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun saveBackupWritesJsonAfterTheCheckWhenProtected() {
        runBlocking { SettingsRepository(Apps.context).setProtectHidden(true) }
        val uri = Uri.parse("content://documents/backup.json")
        val out = ByteArrayOutputStream()
        shadowOf(Apps.context.contentResolver).registerOutputStream(uri, out)
        click("settings")
        scrollClick("Save backup")
        // With protection on, no document picker opens until the device check succeeds.
        assertNull(shadowOf(activity as Activity).peekNextStartedActivityForResult())
        waitFor { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        waitFor { shadowOf(activity as Activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity as Activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        // Answers the picker with the URI registered above, so the JSON written lands in out.
        shadowOf(activity as Activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        waitFor { ShadowToast.getTextOfLatestToast() == "Backup saved" }
        assertTrue(JSONObject(out.toString()).getBoolean("protectHiddenApps"))
    }

    @Test
    fun restoreBackupReplacesSettingsAndABadFileChangesNothing() {
        val good = Uri.parse("content://documents/good.json")
        val bad = Uri.parse("content://documents/bad.json")
        // Default settings backed up with the theme text swapped, so a successful restore shows as
        // the theme PAPER.
        val backup = runBlocking { SettingsRepository(Apps.context).backup() }.replace("\"AMOLED\"", "\"PAPER\"")
        shadowOf(Apps.context.contentResolver).registerInputStream(good, backup.byteInputStream())
        shadowOf(Apps.context.contentResolver).registerInputStream(bad, "{\"format\": \"other\"}".byteInputStream())
        click("settings")
        // The bad file comes first: it must show the failure toast and leave the defaults, and
        // then the good one replaces them.
        for ((uri, message) in listOf(bad to "Could not restore backup", good to "Settings restored")) {
            scrollClick("Restore backup")
            val request = shadowOf(activity as Activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
            shadowOf(activity as Activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
            // Restoring asks for confirmation, and OK goes ahead.
            click("OK")
            waitFor { ShadowToast.getTextOfLatestToast() == message }
            if (uri == bad) assertEquals(LauncherSettings(), Apps.settings())
        }
        assertEquals("PAPER", Apps.settings().theme)
    }

    @Test
    fun settingsAndGesturesPersistWhenTheActivityIsMadeAgain() {
        // Calls the view model directly; after the rebuild only the stored values are checked.
        vm.setTheme("GRAPHITE"); vm.setGesture("up", "SEARCH"); vm.setGesture("down", "DRAWER"); vm.setGesture("double", "NOTIFICATIONS")
        // Waits for the last of the four writes before the activity is rebuilt.
        waitFor { Apps.settings().doubleTap == "NOTIFICATIONS" }
        compose.activityRule.scenario.recreate()
        val read = Apps.settings()
        assertEquals(listOf("GRAPHITE", "SEARCH", "DRAWER", "NOTIFICATIONS"), listOf(read.theme, read.swipeUp, read.swipeDown, read.doubleTap))
    }
}
