/*
 * Lists launchable activities for every user profile on the IO dispatcher, removes duplicates and
 * sorts them for display, and starts a chosen one in its own profile.
 */
package com.zalvodor.launcher

import android.content.Context
import android.content.pm.LauncherApps
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(context: Context) {
    private val service = context.getSystemService(LauncherApps::class.java)

    suspend fun load(): List<LaunchApp> = withContext(Dispatchers.IO) {
        service.profiles.flatMap { user ->
            try {
                service.getActivityList(null, user).map {
                    LaunchApp(it.label.toString(), it.componentName, user)
                }
            } catch (_: Exception) {
                emptyList()
            }
        }.distinctBy { it.id }
            .sortedWith(compareBy(LaunchApp::initial, LaunchApp::searchLabel, LaunchApp::id))
    }

    /**
     * Returns false rather than throwing when the start fails.
     */
    fun launch(app: LaunchApp) = try {
        service.startMainActivity(app.component, app.user, null, null)
        true
    } catch (_: Exception) {
        false
    }
}
