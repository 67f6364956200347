package com.zalvodor.launcher

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight

// Vertical letter strip: one equally weighted row per letter, sized to fit the available height.
@Composable
private fun AlphabetIndex(
    letters: List<Char>,
    available: Set<Char>,
    selected: Char?,
    modifier: Modifier = Modifier,
    onSelect: (Char) -> Unit,
    onTouch: (Char) -> Unit
) {
    // Read through rememberUpdatedState because pointerInput restarts only when letters change, so
    // a running gesture still calls the newest callbacks.
    val select by rememberUpdatedState(onSelect)
    val touch by rememberUpdatedState(onTouch)
    BoxWithConstraints(
        modifier = modifier
            .testTag("alphabet-index")
            .pointerInput(letters) {
                // Maps the pointer's vertical position onto a letter while the finger is down.
                awaitEachGesture {
                    // With no letters, lastIndex is -1 and coerceIn(0, -1) would throw.
                    if (letters.isEmpty()) return@awaitEachGesture
                    var change = awaitFirstDown()
                    var current: Char? = null
                    while (change.pressed) {
                        // Example: height 520 px, 26 letters, y = 210 gives 10.5, so index 10.
                        // Coercing keeps a drag above or below the strip on the first or last
                        // letter.
                        val index = (change.position.y / size.height * letters.size).toInt()
                            .coerceIn(0, letters.lastIndex)
                        val letter = letters[index]
                        // onTouch fires only when the letter under the finger changes, not on
                        // every move.
                        if (letter != current) {
                            current = letter
                            touch(letter)
                        }
                        change.consume()
                        // Follows only the pointer that started the gesture; if it vanishes, the
                        // loop ends as on lift.
                        change = awaitPointerEvent().changes.firstOrNull { it.id == change.id } ?: break
                    }
                    // On release, the last letter touched is selected.
                    current?.let { select(it) }
                }
            }
    ) {
        val density = LocalDensity.current
        val perRowHeight = maxHeight / letters.size
        // Text fills 80% of the row height, never larger than SupportingTextSize.
        val letterSize = with(density) { (perRowHeight * 0.8f).toSp() }
        val clampedLetterSize = if (letterSize.value < SupportingTextSize.value) letterSize else SupportingTextSize

        Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            letters.forEach { letter ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .semantics {
                            contentDescription = if (letter == '#') "Numbers and other app names" else "Apps starting with $letter"
                            role = Role.Button
                            // Accessibility clicks select directly without calling onTouch.
                            onClick(label = "Jump to $letter") { select(letter); true }
                        },
                    contentAlignment = Alignment.Center
                ) {
                    val weight = if (selected != null && letter == selected) FontWeight.Bold else FontWeight.Normal
                    val alpha = if (selected == null || letter != selected) {
                        if (available.contains(letter)) 0.65f else 0.25f
                    } else 1f
                    Text(
                        text = letter.toString(),
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = alpha),
                        fontSize = clampedLetterSize,
                        fontWeight = weight,
                        lineHeight = clampedLetterSize,
                        modifier = Modifier.clearAndSetSemantics { }
                    )
                }
            }
        }
    }
}
