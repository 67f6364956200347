package com.zalvodor.launcher

import android.content.Context
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.os.Process
import android.os.UserHandle
import androidx.test.core.app.ApplicationProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Installs stand-in apps through Robolectric's LauncherApps shadow.
object Apps {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    fun install(label: String, pkg: String, user: UserHandle = Process.myUserHandle()) {
        val activity = ActivityInfo().apply {
            packageName = pkg; name = "$pkg.Main"; nonLocalizedLabel = label
            applicationInfo = ApplicationInfo().apply { packageName = pkg }
        }
        val info = ReflectionHelpers.callConstructor(
            LauncherActivityInfo::class.java,
            ClassParameter.from(Context::class.java, context),
            ClassParameter.from(LauncherActivityInfoInternal::class.java,
                LauncherActivityInfoInternal(activity, IncrementalStatesInfo(false, 1f, 0L), user)),
        )
        shadowOf(context.getSystemService(LauncherApps::class.java)).addActivity(user, info)
    }

    fun installDefaults() {
        install("Phone", "com.android.dialer")
        install("Messages", "com.google.android.apps.messaging")
        install("Camera", "com.android.camera")
        install("Chrome", "com.android.chrome")
        install("Maps", "com.google.android.apps.maps")
        install("Gmail", "com.google.android.gm")
        install("Éclair Notes", "org.example.notes")
    }
}
