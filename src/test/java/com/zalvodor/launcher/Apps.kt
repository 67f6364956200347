/*
 * Sets up the device side of the launcher tests. Apps registers launcher activities in
 * Robolectric's LauncherApps shadow and reads or wipes the stored settings. DeviceLauncherApps
 * takes over the shadow's start and list calls, so tests can record launches and force failures.
 * LauncherUi starts MainActivity around both. The companion lists are static, so each test must
 * clear them before the activity starts; LauncherUi's rule chain clears them, seeds settings and
 * apps, launches the activity, then waits until the view model has apps.
 */
package com.zalvodor.launcher

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.IncrementalStatesInfo
import android.content.pm.LauncherActivityInfo
import android.content.pm.LauncherActivityInfoInternal
import android.content.pm.LauncherApps
import android.graphics.Rect
import android.os.Bundle
import android.os.Process
import android.os.UserHandle
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import java.util.concurrent.TimeUnit
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

// Installs stand-in apps through Robolectric's LauncherApps shadow.
object Apps {
    val context: Context get() = ApplicationProvider.getApplicationContext()
    val me: UserHandle get() = Process.myUserHandle()

    /**
     * Registers one activity named "$pkg.Main" under user, the same component that app builds, so
     * ids taken from installed apps match those from app and id. The LauncherActivityInfo
     * constructor isn't public, hence the reflective call; the label goes in nonLocalizedLabel, so
     * no resource lookup is needed.
     */
    fun install(label: String, pkg: String, user: UserHandle = me) {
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

    /**
     * The drawer counts in the UI tests ("7 apps", or 6 with one hidden) assume exactly these
     * seven, and the accented label serves the initial-letter and notes tests.
     */
    fun installDefaults() {
        install("Phone", "com.android.dialer")
        install("Messages", "com.google.android.apps.messaging")
        install("Camera", "com.android.camera")
        install("Chrome", "com.android.chrome")
        install("Maps", "com.google.android.apps.maps")
        install("Gmail", "com.google.android.gm")
        install("Éclair Notes", "org.example.notes")
    }

    fun app(label: String, pkg: String, user: UserHandle = me) = LaunchApp(label, ComponentName(pkg, "$pkg.Main"), user)
    /**
     * Built with an empty label; tests compare it with ids stored for labelled apps, so they rely
     * on the id not depending on the label.
     */
    fun id(pkg: String) = app("", pkg).id

    /**
     * Blocks for the first value of the settings flow, a snapshot of what is stored now; waitFor
     * loops call it until a background write lands.
     */
    fun settings() = runBlocking { SettingsRepository(context).settings.first() }
    /**
     * Removes every stored preference, so the next read gives the defaults that LauncherSettings()
     * is compared with.
     */
    fun clearSettings() = runBlocking { context.store.edit { it.clear() } }
}

// The part of the device that starts other apps: records each start, and fails for the packages in
// broken; a profile in brokenUsers throws when its apps are listed.
@Implements(LauncherApps::class)
class DeviceLauncherApps : ShadowLauncherApps() {
    /**
     * A package in broken throws before it is recorded, so started lists only the launches that
     * went through.
     */
    @Implementation
    fun startMainActivity(component: ComponentName, user: UserHandle, bounds: Rect?, options: Bundle?) {
        if (component.packageName in broken) throw ActivityNotFoundException(component.packageName)
        started += component.packageName
    }

    @Implementation
    public override fun getActivityList(packageName: String?, user: UserHandle): List<LauncherActivityInfo> {
        if (user in brokenUsers) throw SecurityException("profile is locked")
        return super.getActivityList(packageName, user)
    }

    /**
     * Static state kept between tests; reset must run before each one, or earlier launches and
     * failures leak in.
     */
    companion object {
        val started = mutableListOf<String>()
        val broken = mutableSetOf<String>()
        val brokenUsers = mutableSetOf<UserHandle>()
        fun reset() { started.clear(); broken.clear(); brokenUsers.clear() }
    }
}

// MainActivity as the program starts it, with fresh settings and the default stand-in apps.
// Native graphics: LauncherActivityInfo measures glyphs to read a label.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [DeviceLauncherApps::class])
abstract class LauncherUi {
    /**
     * Not a rule on its own: it runs only inside rules, between the setup and the wait, so the
     * activity starts after settings and apps are seeded.
     */
    val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The outer before runs first: it clears shadow state and settings, installs the default apps,
     * then runs the subclass's prepare, all before MainActivity launches, so the first app load
     * sees them.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            DeviceLauncherApps.reset(); Apps.clearSettings(); Apps.installDefaults(); prepare()
        }
    }).around(compose).around(object : ExternalResource() {
        // The view model loads the apps in the background after MainActivity starts.
        override fun before() = waitFor { vm.displayApps.value.isNotEmpty() }
    })

    open fun prepare() = Unit

    val activity: MainActivity get() = compose.activity
    /**
     * The view model held for this activity, the same one the screen uses, so tests can call it
     * and read its state.
     */
    val vm: LauncherViewModel get() = ViewModelProvider(activity)[LauncherViewModel::class.java]

    // DataStore runs each edit in its caller's context, here the main looper, and the app list
    // reloads at most every 250 ms: run the looper and its clock while waiting.
    fun waitFor(condition: () -> Boolean) =
        compose.waitUntil(5_000) { ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS); condition() }
    /**
     * onNodeWithText needs exactly one match and fails on none or several; count returns a number
     * instead.
     */
    fun click(text: String) = compose.onNodeWithText(text).performClick()
    /**
     * Top edge in root coordinates; a smaller value is higher on screen, which is how tests check
     * order.
     */
    fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
    fun scrollClick(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    fun count(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().size
    fun waitForText(text: String) = waitFor { count(text) > 0 }
    /**
     * Pops the next intent the activity started; later calls return later intents, and null once
     * none is left.
     */
    fun nextStarted(): Intent? = shadowOf(activity as Activity).nextStartedActivity
}
