/*
 * Holds the launcher's saved preferences as one immutable value whose defaults serve a first run.
 * The screens read it from the view model's settings stream. A default instance also gives drawer
 * rows their standard 10 dp spacing, because showLabels starts false.
 */
package com.zalvodor.launcher

/**
 * dock, focusApps and hiddenApps hold ids that are matched against LaunchApp.id. dockConfigured
 * and focusConfigured choose between those saved lists and the built-in fallback lists. The theme
 * string picks a colour scheme, and any name other than PAPER or GRAPHITE falls back to black.
 */
data class LauncherSettings(
    val theme: String = "AMOLED",
    val dock: List<String> = emptyList(),
    val swipeUp: String = "DRAWER",
    val swipeDown: String = "NOTIFICATIONS",
    val doubleTap: String = "SEARCH",
    val showLabels: Boolean = false,
    val dockConfigured: Boolean = false,
    val focusApps: List<String> = emptyList(),
    val focusConfigured: Boolean = false,
    val notesApp: String = "",
    val showAlarm: Boolean = true,
    val showCalendar: Boolean = true,
    val showNotes: Boolean = true,
    val hiddenApps: Set<String> = emptySet(),
    val names: Map<String, String> = emptyMap(),
    val aliases: Map<String, String> = emptyMap(),  // 別名→本来の名前
    val focusUntil: Long = 0L,      // この時刻（epoch ms）までフォーカス中
    val protectHiddenApps: Boolean = false,          // 隠しアプリはロック必須
    val showSuggestions: Boolean = false,            // 予測アプリを表示
    val showCalendarPreview: Boolean = false,        // 次の予定をホームに
    val usageByHour: Map<String, Int> = emptyMap(),  // 時間帯ごとの起動回数
)
