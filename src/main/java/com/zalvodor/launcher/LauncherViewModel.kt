/*
 * Holds the launcher's installed-app list and settings for the UI, and passes every user action on
 * to the settings store. Apps are loaded through AppRepository when a package is added, removed or
 * changed. Those reload requests pass through a single-slot channel into one coroutine, so loads
 * never overlap. Settings come from SettingsRepository as a shared StateFlow, and displayApps
 * combines both flows to apply custom names. Setters start coroutines without waiting for them,
 * and onCleared stops the loader and unregisters the receiver.
 */
package com.zalvodor.launcher

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import java.util.Calendar
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

class LauncherViewModel(app: Application) : AndroidViewModel(app) {
    private val appsRepository = AppRepository(app)
    private val prefs = SettingsRepository(app)
    private val _apps = MutableStateFlow<List<LaunchApp>>(emptyList())
    val apps = _apps.asStateFlow()
    /**
     * Until the store emits, subscribers see a default LauncherSettings(). The upstream stays
     * collected for 5 seconds after the last subscriber leaves, so brief gaps do not restart it.
     */
    val settings = prefs.settings.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), LauncherSettings())
    // Applies user-chosen names and re-sorts; the list is left untouched when no names are set.
    val displayApps = combine(apps, settings.map { it.names }.distinctUntilChanged()) { list, names ->
        if (names.isEmpty()) list else list.map { item -> names[item.id]?.let { item.copy(label = it) } ?: item }
            .sortedWith(compareBy<LaunchApp> { it.initial }.thenBy { it.searchLabel }.thenBy { it.id })
    }.flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())
    /**
     * With CONFLATED, any number of requests sent while a load is running collapse into one
     * pending request, so a burst triggers at most one more load.
     */
    private val refreshRequests = Channel<Unit>(Channel.CONFLATED)
    private val receiver = object : BroadcastReceiver() { override fun onReceive(context: Context, intent: Intent) { refresh() } }
    init {
        // Package broadcasts carry "package:" data URIs, so the filter needs the data scheme or it
        // would match none of these actions.
        app.registerReceiver(receiver, IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED); addAction(Intent.ACTION_PACKAGE_REMOVED); addAction(Intent.ACTION_PACKAGE_CHANGED); addDataScheme("package")
        })
        // Conflated requests plus a short pause keep bursts of package events from reloading repeatedly.
        viewModelScope.launch { for (request in refreshRequests) { _apps.value = appsRepository.load(); delay(250) } }
        // Queues the first load so the list is filled without waiting for a package event.
        refresh()
    }
    /**
     * trySend never suspends. On a conflated channel it only fails once onCleared has closed the
     * channel, and that failure is ignored.
     */
    fun refresh() { refreshRequests.trySend(Unit) }
    fun launch(app: LaunchApp): Boolean {
        val ok = appsRepository.launch(app)
        // The launch is recorded only after it succeeded, together with the hour of the day (0 to
        // 23); a launch at 14:30 records 14.
        if (ok) viewModelScope.launch { prefs.recordLaunch(app.id, Calendar.getInstance().get(Calendar.HOUR_OF_DAY)) }
        return ok
    }
    fun setTheme(theme: String) = viewModelScope.launch { prefs.setTheme(theme) }
    fun setDock(ids: List<String>) = viewModelScope.launch { prefs.setDock(ids) }
    fun setGesture(key: String, value: String) = viewModelScope.launch { prefs.setGesture(key, value) }
    fun setLabels(value: Boolean) = viewModelScope.launch { prefs.setLabels(value) }
    fun setHidden(id: String, hidden: Boolean) = viewModelScope.launch { prefs.setHidden(id, hidden) }
    fun setFocusMinutes(minutes: Int) = viewModelScope.launch { prefs.setFocusMinutes(minutes) }
    fun setFocusApps(ids: List<String>) = viewModelScope.launch { prefs.setFocusApps(ids) }
    fun setNotesApp(id: String) = viewModelScope.launch { prefs.setNotesApp(id) }
    fun setShortcutVisible(shortcut: String, visible: Boolean) = viewModelScope.launch { prefs.setShortcutVisible(shortcut, visible) }
    fun setProtectHidden(value: Boolean) = viewModelScope.launch { prefs.setProtectHidden(value) }
    fun setSuggestions(value: Boolean) = viewModelScope.launch { prefs.setSuggestions(value) }
    fun setCalendarPreview(value: Boolean) = viewModelScope.launch { prefs.setCalendarPreview(value) }
    fun clearUsage() = viewModelScope.launch { prefs.clearUsage() }
    fun addFavorite(id: String, defaults: List<String>) = viewModelScope.launch { prefs.addFavorite(id, defaults) }
    fun setAppText(id: String, name: String, aliases: String) = viewModelScope.launch { prefs.setAppText(id, name, aliases) }
    /**
     * Restores from uri when restore is true, otherwise writes a backup to it. The file work runs
     * on the IO dispatcher, and done receives true on success or false on any failure.
     */
    fun transferBackup(uri: Uri, restore: Boolean, done: (Boolean) -> Unit) = viewModelScope.launch {
        val ok = withContext(Dispatchers.IO) {
            try {
                val resolver = getApplication<Application>().contentResolver
                if (restore) {
                    val bytes = resolver.openInputStream(uri)?.use { input ->
                        ByteArrayOutputStream().also { output ->
                            val buffer = ByteArray(8192)
                            // Backups larger than 1 MiB are rejected.
                            while (true) { val read = input.read(buffer); if (read < 0) break; require(output.size() + read <= 1_048_576); output.write(buffer, 0, read) }
                        }.toByteArray()
                    } ?: error("Cannot open backup")
                    prefs.restore(bytes.toString(Charsets.UTF_8))
                } else {
                    val data = prefs.backup()
                    // Mode "wt" truncates the target, so a shorter backup cannot leave old
                    // trailing bytes behind.
                    val stream = resolver.openOutputStream(uri, "wt") ?: error("Cannot save backup")
                    stream.bufferedWriter(Charsets.UTF_8).use { it.write(data) }
                }
                true
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Covers an unopenable uri, read or write errors, and the IllegalArgumentException
                // from require once a backup exceeds 1 MiB.
                false
            }
        }
        done(ok)
    }
    /**
     * Closing the channel ends the loader's for-loop. Unregistering stops package events from
     * reaching a cleared ViewModel.
     */
    override fun onCleared() { refreshRequests.close(); getApplication<Application>().unregisterReceiver(receiver); super.onCleared() }
}
