package com.zalvodor.launcher

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// State accessors for the apps page (query, jump job and touched letter) and the helper
// that scrolls the app list to the position of a chosen letter.
private fun readQuery(query: MutableState<String>): String = query.value

private fun writeQuery(query: MutableState<String>, q: String) {
    query.value = q
}

private fun readJumpJob(jumpJobState: MutableState<Job?>): Job? = jumpJobState.value

private fun writeJumpJob(jumpJobState: MutableState<Job?>, job: Job?) {
    jumpJobState.value = job
}

private fun readTouchedLetter(touchedLetter: MutableState<Char?>): Char? = touchedLetter.value

private fun writeTouchedLetter(touchedLetter: MutableState<Char?>, c: Char?) {
    touchedLetter.value = c
}

/** Scrolls the list to the first item of the given letter, cancelling any earlier jump. */
private fun jumpTo(
    results: List<LaunchApp>,
    letterPos: Map<Char, Int>,
    availableLetters: List<Char>,
    scope: CoroutineScope,
    jumpJob: MutableState<Job?>,
    listState: LazyListState,
    letter: Char,
) {
    // No job is launched here, so any running jump continues.
    if (results.isEmpty()) return

    // With positions A→0, C→5, F→9, touching B gives 5, touching G gives 9, and an empty map gives
    // 0. The search for the next letter assumes availableLetters is in ascending order.
    val target = letterPos[letter]
        // If letter doesn't exist, jump to the next available letter
        ?: availableLetters.dropWhile { it <= letter }.firstNotNullOfOrNull { letterPos[it] }
        // If still not found, jump to the end
        ?: letterPos.values.maxOrNull() ?: 0

    // Cancelling the earlier job first stops a slower scroll for a previous letter from finishing
    // after this one.
    readJumpJob(jumpJob)?.cancel()
    writeJumpJob(jumpJob, scope.launch {
        listState.scrollToItem(target)
    })
}
