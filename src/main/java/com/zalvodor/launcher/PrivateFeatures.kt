/*
 * Gates private apps behind device authentication, shows the next calendar event on the home
 * screen, and picks up to three app suggestions for the current hour. The requester composable
 * returns a function that stores a success action in shared `pending` state and then opens either
 * a BiometricPrompt or the keyguard confirm-credential screen, depending on API level. Each
 * completion path clears `pending` before running it, so an action runs at most once. The calendar
 * preview bumps a counter every minute, which restarts a producer that queries calendar instances
 * on the IO dispatcher.
 */
package com.zalvodor.launcher

import android.Manifest
import android.app.Activity
import android.app.KeyguardManager
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.provider.CalendarContract
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.text.DateFormat
import java.util.Calendar
import java.util.Date

@Composable
fun rememberPrivateAccessRequester(): (() -> Unit) -> Unit {
    val context = LocalContext.current
    // The cast throws unless the composable is hosted in a FragmentActivity, which BiometricPrompt
    // requires.
    val activity = context as FragmentActivity
    // Holds the action for the authentication in flight; every success, failure and cancel path
    // resets it to null so a later result cannot rerun an old action.
    var pending by remember { mutableStateOf<(() -> Unit)?>(null) }
    val credentialLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        // The action is copied and cleared before the result code is checked, so a cancelled
        // credential screen also discards it.
        val success = pending
        pending = null
        if (it.resultCode == Activity.RESULT_OK) success?.invoke()
    }
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // The callback reads `pending` through the state delegate, so a prompt remembered once still
    // sees the action set by the latest request.
    val prompt = remember(activity, executor) {
        BiometricPrompt(
            activity,
            executor,
            object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                pending?.let {
                    pending = null
                    it()
                }
            }

            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                pending = null
                // Cancellations by the user, the negative button or the system stay silent; other
                // errors show the platform message.
                if (errorCode != BiometricPrompt.ERROR_USER_CANCELED &&
                    errorCode != BiometricPrompt.ERROR_NEGATIVE_BUTTON &&
                    errorCode != BiometricPrompt.ERROR_CANCELED
                ) {
                    Toast.makeText(context, errString, Toast.LENGTH_SHORT).show()
                }
            }
        })
    }
    return remember(prompt, credentialLauncher) {
        { success ->
            pending = success
            // On API 30 and later, strong biometrics and the device credential can be combined, so
            // one prompt covers both and needs no negative button.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                prompt.authenticate(
                    BiometricPrompt.PromptInfo.Builder()
                        .setTitle("Open private apps")
                        .setSubtitle("Use fingerprint, face, PIN, pattern or password")
                        .setAllowedAuthenticators(
                            BiometricManager.Authenticators.BIOMETRIC_STRONG or
                                BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                        )
                        .build(),
                )
            } else {
                // Below API 30, a secure device uses the keyguard confirm screen, whose result
                // arrives through credentialLauncher.
                val keyguard = context.getSystemService(KeyguardManager::class.java)
                if (keyguard.isDeviceSecure) {
                    val intent = keyguard.createConfirmDeviceCredentialIntent("Open private apps", "Confirm your screen lock")
                    if (intent != null) credentialLauncher.launch(intent) else pending = null
                } else {
                    // Without a screen lock, only biometrics can be offered, and a biometric-only
                    // prompt must set negative button text.
                    val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
                        BiometricManager.Authenticators.BIOMETRIC_WEAK
                    if (BiometricManager.from(context).canAuthenticate(authenticators) == BiometricManager.BIOMETRIC_SUCCESS) {
                        prompt.authenticate(
                            BiometricPrompt.PromptInfo.Builder()
                                .setTitle("Open private apps")
                                .setAllowedAuthenticators(authenticators)
                                .setNegativeButtonText("Cancel")
                                .build(),
                        )
                    } else {
                        // Nothing can authenticate, so the action is dropped and the user is told
                        // why.
                        pending = null
                        Toast.makeText(context, "Set a screen lock or fingerprint first", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }
    }
}

@Composable
fun CalendarPreview(enabled: Boolean) {
    val context = LocalContext.current
    var refresh by remember { mutableIntStateOf(0) }
    // Re-query the calendar once a minute while enabled
    LaunchedEffect(enabled) {
        // When disabled, no ticking happens; a change of `enabled` cancels this effect and starts
        // a new one.
        if (!enabled) return@LaunchedEffect
        while (true) {
            // Each increment changes a key of produceState below, which restarts it and runs a
            // fresh query.
            refresh++
            delay(60_000)
        }
    }
    // Starts as null and stays null while disabled or without READ_CALENDAR, so nothing is drawn.
    val next by produceState<NextCalendarEvent?>(null, enabled, refresh) {
        value = if (enabled && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CALENDAR)
            == PackageManager.PERMISSION_GRANTED
        ) {
            withContext(Dispatchers.IO) { nextCalendarEvent(context) }
        } else {
            null
        }
    }
    // For a timed event titled Standup at 14:30, a US locale shows "2:30 PM  Standup" on a single
    // ellipsized line.
    next?.let { event ->
        val timing = if (event.allDay) "All day" else DateFormat.getTimeInstance(DateFormat.SHORT)
            .format(Date(event.begins))
        Text(
            "$timing  ${event.title}",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = .68f),
            fontSize = 14.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            softWrap = false,
        )
    }
}

private fun nextCalendarEvent(context: Context): NextCalendarEvent? {
    val begin = System.currentTimeMillis()
    // The window is 7 days: 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms after now.
    val end = begin + 7L * 24 * 60 * 60 * 1000
    val uri = CalendarContract.Instances.CONTENT_URI.buildUpon()
        .also { ContentUris.appendId(it, begin); ContentUris.appendId(it, end) }
        .build()
    return try {
        // Keeps instances that have not yet ended and are not cancelled, ordered by start, so an
        // event already under way comes before one starting later.
        context.contentResolver.query(
            uri,
            arrayOf(CalendarContract.Instances.TITLE, CalendarContract.Instances.BEGIN, CalendarContract.Instances.ALL_DAY),
            "${CalendarContract.Instances.END} >= ? AND ${CalendarContract.Instances.STATUS} != ?",
            arrayOf(begin.toString(), CalendarContract.Events.STATUS_CANCELED.toString()),
            "${CalendarContract.Instances.BEGIN} ASC",
        )?.use {
            // An empty result gives null, and a null cursor skips use and also yields null.
            if (!it.moveToFirst()) return@use null
            // A blank or missing title falls back to a generic label, and ALL_DAY equal to 1 marks
            // an all-day event.
            NextCalendarEvent(
                it.getString(0)?.takeIf(String::isNotBlank) ?: "Calendar event",
                it.getLong(1),
                it.getInt(2) == 1,
            )
        }
    } catch (e: RuntimeException) {
        // Query failures, such as a SecurityException when permission is revoked after the check,
        // show no event.
        null
    }
}

/**
 * Returns an empty list when suggestions are turned off.
 */
internal fun suggestionsFor(apps: List<LaunchApp>, settings: LauncherSettings): List<LaunchApp> {
    if (!settings.showSuggestions) return emptyList()
    val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    // Apps whose ids homeFavorites returns are already docked and are never suggested.
    val docked = homeFavorites(apps, settings).toSet()
    // Counts come from keys like "9|id" when the hour is 9. Apps with no count are dropped, and
    // the rest are ranked by count with ties ordered by searchLabel. For counts 5, 5, 2 and 1, the
    // result is the two fives in label order, then the 2.
    return apps.asSequence()
        .filterNot { it.id in docked || it.id in settings.hiddenApps }
        .map { app -> app to (settings.usageByHour["$hour|${app.id}"] ?: 0) }
        .filter { it.second > 0 }
        .sortedWith(compareByDescending<Pair<LaunchApp, Int>> { it.second }.thenBy { it.first.searchLabel })
        .take(3)
        .map { it.first }
        .toList()
}
