/*
 * Tests the launcher's rules without a screen: SettingsRepository's backup, restore, usage counts
 * and limits, the functions readIntMap, homeFavorites and suggestionsFor, an app's initial,
 * AppRepository's loading across profiles, and the view model's size check on backup files. Each
 * test starts with DeviceLauncherApps reset and settings cleared. Writes go through new repository
 * instances and reads through Apps.settings, all on one store.
 */
package com.zalvodor.launcher

import android.app.Application
import android.net.Uri
import android.os.UserHandle
import android.os.UserManager
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceLauncherApps::class])
class RulesTest {
    /**
     * A new repository on each access; the tests rely on every instance sharing the same store.
     */
    private val repo get() = SettingsRepository(Apps.context)
    /**
     * Runs the block with the repository as receiver and blocks until all its writes finish.
     */
    private fun edit(block: suspend SettingsRepository.() -> Unit) = runBlocking { repo.block() }

    @Before
    fun clear() { DeviceLauncherApps.reset(); Apps.clearSettings() }

    @Test
    fun restoreRefusesEachKindOfBadBackupAndWritesNothing() {
        edit { setTheme("GRAPHITE"); setDock(listOf("a", "b")) }
        val before = Apps.settings()
        val good = runBlocking { repo.backup() }
        val bad = listOf<(JSONObject) -> Unit>(
            { it.put("format", "other") },
            { it.put("version", 2) },
            { it.put("theme", "Sand") },
            { it.put("dock", JSONArray((1..7).map { n -> "app$n" })) },
            { it.put("hiddenApps", JSONArray(listOf("a|b"))) },
            { it.put("names", JSONObject(mapOf("a" to " "))) },
            { it.remove("showNotes") },
        )
        for (change in bad) {
            val text = JSONObject(good).also(change).toString()
            assertThrows(Exception::class.java) { runBlocking { repo.restore(text) } }
            assertEquals(before, Apps.settings())
        }
        assertThrows(Exception::class.java) { runBlocking { repo.restore("not json") } }
    }

    @Test
    fun backupThenRestoreGivesTheSameSettings() {
        edit {
            setTheme("PAPER"); setDock(listOf("a", "b")); setFocusApps(listOf("c")); setNotesApp("n"); setLabels(true)
            setShortcutVisible("alarm", false); setHidden("h", true); setAppText("a", "Name", "alias")
            setProtectHidden(true); setSuggestions(true); setCalendarPreview(true)
        }
        // A snapshot after all the setters, compared with what restore writes into a cleared
        // store.
        val saved = Apps.settings()
        val backup = runBlocking { repo.backup() }
        Apps.clearSettings()
        edit { restore(backup) }
        assertEquals(saved, Apps.settings())
    }

    @Test
    fun recordLaunchKeysByHourCapsAndPrunes() {
        // Two launches at hour 9 and one at 10 give "9|app" 2 and "10|app" 1.
        edit { recordLaunch("app", 9); recordLaunch("app", 9); recordLaunch("app", 10) }
        assertEquals(mapOf("9|app" to 2, "10|app" to 1), Apps.settings().usageByHour)

        // 4,800 entries plus one at 10,000 make 4,801, written straight into the raw preference so
        // the limits apply to stored data.
        val full = (1..4_800).associate { "1|app$it" to 5 } + ("2|top" to 10_000)
        runBlocking { Apps.context.store.edit { it[stringPreferencesKey("usage_by_hour")] = JSONObject(full).toString() } }
        // After these two launches the map holds 4,800 entries, "top" stays at 10,000, and the new
        // key is kept at 1.
        edit { recordLaunch("top", 2); recordLaunch("new", 3) }
        val usage = Apps.settings().usageByHour
        assertEquals(4_800, usage.size)
        assertEquals(10_000, usage["2|top"])
        assertEquals(1, usage["3|new"])
    }

    @Test
    fun favoritesFocusAndAppTextKeepTheirLimits() {
        // The first call's list becomes the dock and later lists are ignored; "e" isn't added
        // twice, "f" makes six, and "g" is refused at six.
        edit { addFavorite("e", listOf("a", "b", "c", "d")); addFavorite("e", listOf("x")); addFavorite("f", emptyList()); addFavorite("g", emptyList()) }
        assertEquals(listOf("a", "b", "c", "d", "e", "f"), Apps.settings().dock)

        // 30 minutes throws, and focus stays off with focusUntil at 0.
        assertThrows(IllegalArgumentException::class.java) { edit { setFocusMinutes(30) } }
        assertEquals(0L, Apps.settings().focusUntil)

        // The name is trimmed to "Mail", and the aliases are cut to 200 characters.
        edit { setAppText("a", "  Mail  ", "x".repeat(300)) }
        assertEquals("Mail", Apps.settings().names["a"])
        assertEquals(200, Apps.settings().aliases["a"]?.length)
        // A blank name and empty aliases remove both entries instead of storing empty text.
        edit { setAppText("a", " ", "") }
        assertTrue(Apps.settings().names.isEmpty() && Apps.settings().aliases.isEmpty())
    }

    @Test
    fun readIntMapSkipsBadEntries() {
        // The negative "b" and the non-numeric "c" are dropped; the numeric string "d" becomes 3.
        assertEquals(mapOf("a" to 1, "d" to 3), readIntMap("""{"a": 1, "b": -2, "c": "x", "d": "3"}"""))
    }

    @Test
    fun initialsDropAccentsAndGroupOtherNames() {
        // Accents are dropped, leading spaces skipped and letters upper-cased; a digit, a
        // non-Latin letter or an empty label all go under '#'.
        val initials = listOf("Éclair", "  zoom", "1Password", "Ωmega", "").map { Apps.app(it, "p").initial }
        assertEquals(listOf('E', 'Z', '#', '#', '#'), initials)
    }

    @Test
    fun homeFavoritesAndSuggestions() {
        val apps = listOf(Apps.app("Camera", "com.android.camera"), Apps.app("Files", "org.files"), Apps.app("Maps", "org.maps"),
            Apps.app("Notes", "org.notes"), Apps.app("Phone", "com.android.dialer"), Apps.app("Zip", "org.zip"))
        val ids = apps.map { it.id }
        // Default settings put the dialer and camera packages first, then Files and Maps, four in
        // all.
        assertEquals(listOf(ids[4], ids[0], ids[1], ids[2]), homeFavorites(apps, LauncherSettings()))
        // A configured dock is used as it is, even with a single entry.
        assertEquals(listOf(ids[5]), homeFavorites(apps, LauncherSettings(dock = listOf(ids[5]), dockConfigured = true)))

        val hour = java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY)
        // At the current hour: Camera 9, Notes 2, Zip 2, Files 1. Maps has 50 but in the next
        // hour, where 23 wraps to 0.
        val usage = mapOf("$hour|${ids[0]}" to 9, "$hour|${ids[3]}" to 2, "$hour|${ids[5]}" to 2, "$hour|${ids[1]}" to 1,
            "${(hour + 1) % 24}|${ids[2]}" to 50)
        val settings = LauncherSettings(showSuggestions = true, dock = listOf(ids[0]), dockConfigured = true, usageByHour = usage)
        // Camera is left out because it is in the dock, and Maps because its count is for another
        // hour; the rest follow by count, with Notes before Zip at 2 each.
        assertEquals(listOf(apps[3], apps[5], apps[1]), suggestionsFor(apps, settings))
        assertEquals(listOf(apps[5], apps[1]), suggestionsFor(apps, settings.copy(hiddenApps = setOf(ids[3]))))
        assertTrue(suggestionsFor(apps, settings.copy(showSuggestions = false)).isEmpty())
    }

    @Test
    fun appRepositoryMergesProfilesSortedAndSkipsOneThatThrows() {
        // A second profile registered with UserManager; Atlas is installed only there.
        val work = UserHandle.of(10)
        shadowOf(Apps.context.getSystemService(UserManager::class.java)).addUserProfile(work)
        Apps.install("maps", "org.maps"); Apps.install("Zip", "org.zip"); Apps.install("Atlas", "org.atlas", work); Apps.install("1Pass", "org.pass")
        val labels = { runBlocking { AppRepository(Apps.context).load() }.map { it.label } }
        // Both profiles are merged and sorted by label ignoring case, so "1Pass" leads and "maps"
        // falls between "Atlas" and "Zip".
        assertEquals(listOf("1Pass", "Atlas", "maps", "Zip"), labels())
        DeviceLauncherApps.brokenUsers += work
        // The profile whose listing throws is skipped, and the other profile's apps still load.
        assertEquals(listOf("1Pass", "maps", "Zip"), labels())
    }

    @Test
    fun transferBackupRefusesAFileOverOneMebibyte() {
        val uri = Uri.parse("content://documents/big.json")
        // One byte over 1 MiB (1,048,576 bytes), all spaces.
        shadowOf(Apps.context.contentResolver).registerInputStream(uri, ByteArray(1_048_577) { ' '.code.toByte() }.inputStream())
        val vm = LauncherViewModel(Apps.context as Application)
        var result: Boolean? = null
        vm.transferBackup(uri, restore = true) { result = it }
        // The transfer runs in the background; this polls up to 500 times, sleeping 5 ms and
        // idling the main looper so a callback posted there can run.
        repeat(500) { if (result == null) { Thread.sleep(5); ShadowLooper.idleMainLooper() } }
        assertEquals(false, result)
        // The file is refused: the callback gets false and the settings keep their defaults.
        assertEquals(LauncherSettings(), Apps.settings())
    }
}
