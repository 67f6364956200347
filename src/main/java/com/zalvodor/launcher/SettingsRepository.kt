/*
 * Turns a Preferences DataStore into a stream of LauncherSettings and writes each setting back
 * through DataStore edit blocks. On read, any key that is absent falls back to a default. Lists
 * are stored as "|"-joined strings, per-app text as JSON object strings, and hidden apps as a
 * string set. backup turns the current settings into versioned JSON. restore checks every field
 * before one edit writes them, so a rejected file leaves the stored preferences as they were.
 */
package com.zalvodor.launcher

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

class SettingsRepository(private val context: Context) {
    /**
     * Emits a freshly built LauncherSettings each time the store changes, with a default for any
     * key that was never written.
     */
    val settings: Flow<LauncherSettings> = context.store.data.map { prefs ->
        val focusConfigured = prefs.contains(Keys.focus)
        val dockConfigured = prefs.contains(Keys.dock)
        LauncherSettings(
            theme = prefs[Keys.theme] ?: "AMOLED",
            dock = prefs[Keys.dock]?.split("|")?.filter { it.isNotEmpty() } ?: emptyList(),
            swipeUp = prefs[Keys.up] ?: "DRAWER",
            swipeDown = prefs[Keys.down] ?: "NOTIFICATIONS",
            doubleTap = prefs[Keys.double] ?: "SEARCH",
            showLabels = prefs[Keys.labels] ?: false,
            dockConfigured = dockConfigured,
            focusApps = prefs[Keys.focus]?.split("|")?.filter { it.isNotEmpty() } ?: emptyList(),
            focusConfigured = focusConfigured,
            notesApp = prefs[Keys.notes] ?: "",
            showAlarm = prefs[Keys.showAlarm] ?: true,
            showCalendar = prefs[Keys.showCalendar] ?: true,
            showNotes = prefs[Keys.showNotes] ?: true,
            hiddenApps = (prefs[Keys.hidden] ?: emptySet()),
            names = readMap(prefs[Keys.names] ?: "{}"),
            aliases = readMap(prefs[Keys.aliases] ?: "{}"),
            focusUntil = prefs[Keys.focusUntil] ?: 0L,
            protectHiddenApps = prefs[Keys.protectHidden] ?: false,
            showSuggestions = prefs[Keys.suggestions] ?: false,
            showCalendarPreview = prefs[Keys.calendarPreview] ?: false,
            usageByHour = readIntMap(prefs[Keys.usageByHour] ?: "{}")
        )
    }

    suspend fun setTheme(value: String) = context.store.edit { it[Keys.theme] = value }
    suspend fun setDock(value: List<String>) = context.store.edit { it[Keys.dock] = value.joinToString("|") }
    /**
     * An unrecognized key matches no branch, so the edit writes nothing.
     */
    suspend fun setGesture(key: String, value: String) = context.store.edit {
        when (key) {
            "double" -> it[Keys.double] = value
            "up" -> it[Keys.up] = value
            "down" -> it[Keys.down] = value
        }
    }
    suspend fun setLabels(value: Boolean) = context.store.edit { it[Keys.labels] = value }
    suspend fun setFocusApps(ids: List<String>) = context.store.edit { it[Keys.focus] = ids.joinToString("|") }
    suspend fun setNotesApp(id: String) = context.store.edit { it[Keys.notes] = id }
    /**
     * Set arithmetic makes repeats harmless: hiding an id twice or unhiding an id that was never
     * hidden leaves the set unchanged.
     */
    suspend fun setHidden(id: String, hidden: Boolean) = context.store.edit {
        val current = it[Keys.hidden] ?: emptySet(); it[Keys.hidden] = if (hidden) current + id else current - id
    }
    /**
     * Both maps are updated inside one edit, so a name and its aliases are committed together.
     */
    suspend fun setAppText(id: String, name: String, aliases: String) = context.store.edit { prefs ->
        fun update(key: Preferences.Key<String>, value: String) {
            val map = readMap(prefs[key] ?: "{}").toMutableMap()
            // A blank value removes the id's entry. Otherwise the value is trimmed and then cut to
            // 200 characters, so "  Mail  " is stored as "Mail".
            if (value.isBlank()) map.remove(id) else map[id] = value.trim().take(200)
            prefs[key] = JSONObject(map).toString()
        }
        update(Keys.names, name); update(Keys.aliases, aliases)
    }
    /**
     * A rejected value makes require throw inside the edit block, which aborts the edit, so the
     * stored deadline stays unchanged.
     */
    suspend fun setFocusMinutes(minutes: Int) = context.store.edit {
        require(minutes in listOf(0, 25, 50, 90))
        // Stores an absolute deadline, and 0 means no focus session. For example, 25 minutes is
        // stored as now + 1,500,000 ms.
        it[Keys.focusUntil] = if (minutes == 0) 0L else System.currentTimeMillis() + minutes * 60_000L
    }
    suspend fun setProtectHidden(value: Boolean) = context.store.edit { it[Keys.protectHidden] = value }
    suspend fun setSuggestions(value: Boolean) = context.store.edit { it[Keys.suggestions] = value }
    suspend fun setCalendarPreview(value: Boolean) = context.store.edit { it[Keys.calendarPreview] = value }
    suspend fun recordLaunch(id: String, hour: Int) = context.store.edit {
        val map = readIntMap(it[Keys.usageByHour] ?: "{}").toMutableMap()
        // Counts are keyed by hour and id, so hour 9 and id "mail" give "9|mail". Each count stops
        // at 10,000.
        val key = "$hour|$id"; map[key] = ((map[key] ?: 0).inc()).coerceAtMost(10_000)
        // Keep the entry just recorded and the most-used others once the table grows too large
        if (map.size > 4_800) map.entries.sortedByDescending { if (it.key == key) Int.MAX_VALUE else it.value }.drop(4_800).forEach { map.remove(it.key) }
        // After pruning, exactly 4,800 entries remain. Entries with equal counts are kept or
        // dropped by their order in the sort.
        it[Keys.usageByHour] = JSONObject(map).toString()
    }
    suspend fun clearUsage() = context.store.edit { it.remove(Keys.usageByHour) }
    /**
     * The caller's defaults are used only while no dock key exists, so the first favorite seeds
     * the dock from them. The dock holds at most six ids, and an id already present is not added
     * again.
     */
    suspend fun addFavorite(id: String, defaults: List<String>) = context.store.edit {
        val current = it[Keys.dock]?.split("|")?.filter(String::isNotEmpty) ?: defaults
        if (id !in current && current.size < 6) it[Keys.dock] = (current + id).joinToString("|")
    }
    /**
     * Writes a format tag and version 1 so restore can reject other files. showLabels is saved
     * under "compact". The swipe and double-tap gestures, focusUntil and usage counts are not
     * included.
     */
    suspend fun backup(): String {
        val s = settings.first()
        return JSONObject().apply {
            put("format", "zalvodor-launcher"); put("version", 1); put("theme", s.theme)
            put("dock", JSONArray(s.dock)); put("dockConfigured", s.dockConfigured)
            put("focusApps", JSONArray(s.focusApps)); put("focusConfigured", s.focusConfigured)
            put("notesApp", s.notesApp)
            put("compact", s.showLabels); put("showAlarm", s.showAlarm)
            put("showCalendar", s.showCalendar); put("showNotes", s.showNotes)
            put("hiddenApps", JSONArray(s.hiddenApps.toList())); put("names", JSONObject(s.names))
            put("aliases", JSONObject(s.aliases))
            put("protectHiddenApps", s.protectHiddenApps)
            put("showSuggestions", s.showSuggestions)
            put("showCalendarPreview", s.showCalendarPreview)
        }.toString(2)
    }

    suspend fun restore(text: String) {
        val json = JSONObject(text)
        // Missing or wrongly typed fields make the JSONObject getters throw JSONException, and
        // failed checks throw IllegalArgumentException. Either way, nothing has been written yet.
        require(json.getString("format") == "zalvodor-launcher" && json.getInt("version") == 1)
        val theme = json.getString("theme")
        require(theme in listOf("AMOLED", "GRAPHITE", "PAPER"))
        // Each id must be 1 to 500 characters and contain no "|", because dock and focus ids are
        // stored "|"-joined. Duplicates are dropped only after each value has passed the check.
        fun readIds(key: String): List<String> {
            val array = json.getJSONArray(key); require(array.length() <= 2_000)
            return (0 until array.length()).map {
                val value = array.getString(it)
                require(value.length in 1..500 && '|' !in value)
                value
            }.distinct()
        }
        val dock = readIds("dock"); val focus = readIds("focusApps"); val hidden = readIds("hiddenApps")
        // This runs after distinct, so a dock of seven entries with one duplicate still passes.
        require(dock.size <= 6 && focus.size <= 6)
        val names = readMap(json.getJSONObject("names").toString()); val aliases = readMap(json.getJSONObject("aliases").toString())
        require(names.size <= 2_000 && aliases.size <= 2_000)
        // Keys follow the same id rules as readIds. Alias values may be blank, but name values may
        // not, which matches setAppText never storing a blank name.
        require((names.keys + aliases.keys).all { it.length in 1..500 && '|' !in it })
        require((names.values + aliases.values).all { it.length <= 200 })
        require(names.values.none { it.isBlank() })
        val dockConfigured = json.getBoolean("dockConfigured"); val focusConfigured = json.getBoolean("focusConfigured")
        val notesApp = json.getString("notesApp"); require(notesApp.length <= 500)
        val compact = json.getBoolean("compact"); val alarm = json.getBoolean("showAlarm")
        val calendar = json.getBoolean("showCalendar"); val notes = json.getBoolean("showNotes")
        // These three fields may be absent and default to false. Every other field must be
        // present.
        val protect = json.optBoolean("protectHiddenApps", false)
        val suggestions = json.optBoolean("showSuggestions", false)
        val calendarPreview = json.optBoolean("showCalendarPreview", false)
        // All values are validated before this single edit, so the restore is applied in full or
        // not at all.
        context.store.edit {
            it[Keys.theme] = theme
            // When the backup marks the dock as not configured, the key is removed, so reads show
            // an empty unconfigured dock and addFavorite falls back to its defaults.
            if (dockConfigured) it[Keys.dock] = dock.joinToString("|") else it.remove(Keys.dock)
            if (focusConfigured) it[Keys.focus] = focus.joinToString("|") else it.remove(Keys.focus)
            it[Keys.hidden] = hidden.toSet(); it[Keys.notes] = notesApp; it[Keys.labels] = compact
            it[Keys.showAlarm] = alarm; it[Keys.showCalendar] = calendar; it[Keys.showNotes] = notes
            it[Keys.names] = JSONObject(names).toString(); it[Keys.aliases] = JSONObject(aliases).toString()
            // Resetting focusUntil ends any running focus session. Gestures and usage counts keep
            // their current stored values.
            it[Keys.focusUntil] = 0L; it[Keys.protectHidden] = protect; it[Keys.suggestions] = suggestions
            it[Keys.calendarPreview] = calendarPreview
        }
    }

    /**
     * A shortcut name other than these three changes nothing.
     */
    suspend fun setShortcutVisible(shortcut: String, visible: Boolean) = context.store.edit {
        when (shortcut) { "calendar" -> it[Keys.showCalendar] = visible; "alarm" -> it[Keys.showAlarm] = visible; "notes" -> it[Keys.showNotes] = visible }
    }

    /**
     * The string names are the keys on disk. Renaming one would leave values already stored under
     * the old name unread, so reads would return the defaults.
     */
    private object Keys {
        val theme = stringPreferencesKey("theme")
        val dock = stringPreferencesKey("dock")
        val up = stringPreferencesKey("up")
        val down = stringPreferencesKey("down")
        val double = stringPreferencesKey("double")
        val labels = booleanPreferencesKey("labels")
        val focus = stringPreferencesKey("focus_apps")
        val notes = stringPreferencesKey("notes_app")
        val showAlarm = booleanPreferencesKey("show_alarm_shortcut")
        val showCalendar = booleanPreferencesKey("show_calendar_shortcut")
        val showNotes = booleanPreferencesKey("show_notes_shortcut")
        val hidden = stringSetPreferencesKey("hidden_apps")
        val names = stringPreferencesKey("app_names"); val aliases = stringPreferencesKey("search_aliases")
        val focusUntil = longPreferencesKey("focus_until")
        val protectHidden = booleanPreferencesKey("protect_hidden_apps")
        val suggestions = booleanPreferencesKey("show_suggestions")
        val calendarPreview = booleanPreferencesKey("show_calendar_preview")
        val usageByHour = stringPreferencesKey("usage_by_hour")
    }
}
