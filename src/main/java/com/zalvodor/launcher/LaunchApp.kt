package com.zalvodor.launcher

import android.content.ComponentName
import android.os.UserHandle
import java.text.Normalizer
import java.util.Locale

data class LaunchApp(val label: String, val component: ComponentName, val user: UserHandle) {
    /**
     * User hash plus component keeps one activity in different profiles apart.
     */
    val id = "${user.hashCode()}:${component.flattenToString()}"
    /**
     * Locale.ROOT keeps lowercasing independent of device language.
     */
    val searchLabel = label.lowercase(Locale.ROOT)

    // First letter without accents, or '#' when it is not a Latin letter
    val initial = Normalizer.normalize(label.trim(), Normalizer.Form.NFD).firstOrNull()
        ?.uppercaseChar()?.takeIf { it in 'A'..'Z' } ?: '#'
}
