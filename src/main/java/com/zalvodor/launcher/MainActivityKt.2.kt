package com.zalvodor.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.coerceAtLeast
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Job

// The search page, AppsPage: the search field, the filtered app list, the letter
// index beside it and the jump-to-letter behaviour. Declared elsewhere in this file
// and used here:
//   ScreenInset, ClockTextSize, AppTextSize, SupportingTextSize
//   fun FineRule()
//   private fun appsPageJumpTo(results: List<LaunchApp>, letterPositions: Map<Char, Int>, letters: List<Char>, scope: CoroutineScope, jumpJob: MutableState<Job?>, listState: LazyListState, letter: Char)
//   private fun AlphabetIndex(letters: List<Char>, available: Set<Char>, selected: Char?, modifier: Modifier, onSelect: (Char) -> Unit, onTouch: (Char?) -> Unit)
//   QuietAction

/** Search page: a search field, the filtered app list and a letter index for jumping. */
@Composable
fun AppsPage(
    apps: List<LaunchApp>,
    initialSearch: Boolean,
    launch: (LaunchApp) -> Unit,
    back: () -> Unit,
    aliases: Map<String, String>,
    actions: (LaunchApp) -> Unit,
) {
    // rememberSaveable keeps the query across configuration changes and process recreation.
    val query = rememberSaveable { mutableStateOf("") }
    val focus = remember { FocusRequester() }
    val keyboard = LocalSoftwareKeyboardController.current
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // The scroll started from the letter index, kept so it can be cancelled.
    val jumpJob = remember { mutableStateOf<Job?>(null) }
    // Letter currently held on the index, shown as an overlay.
    val touchedLetter = remember { mutableStateOf<Char?>(null) }
    // Aliases lowercased once, not on every keystroke of the filter below.
    val normalizedAliases = remember(aliases) {
        aliases.mapValues { (_, alias) -> alias.lowercase() }
    }
    val matches = remember(query.value, apps, normalizedAliases) {
        // A query of only spaces trims to empty and shows every app, matching the isBlank test
        // that shows the index.
        val needle = query.value.trim().lowercase()
        if (needle.isEmpty()) {
            apps
        } else {
            // Stable partition: label-prefix matches ahead of other matches,
            // list order preserved within each group.
            val prefixed = ArrayList<LaunchApp>()
            val contained = ArrayList<LaunchApp>()
            for (app in apps) {
                val label = app.searchLabel
                when {
                    // The label-prefix test runs first, so an app that also matches by alias is
                    // still ranked as a prefix match and is listed only once.
                    label.startsWith(needle) -> prefixed.add(app)
                    label.contains(needle)
                    || (normalizedAliases[app.id]?.contains(needle) == true) -> contained.add(app)
                }
            }
            // For the query "ma", "Maps" comes before "Gmail".
            prefixed.addAll(contained)
            prefixed
        }
    }
    val initials = remember(matches) { matches.map { it.initial } }
    // Index of the first result for each initial, recomputed on every filter change.
    val letterIndex = remember(initials) {
        buildMap<Char, Int> {
            initials.forEachIndexed { index, letter ->
                if (!containsKey(letter)) put(letter, index)
            }
        }
    }
    // The index has 27 entries: '#' first, then A to Z.
    val alphabet = remember { listOf('#') + ('A'..'Z').toList() }
    // A new result list starts at the top and drops any jump in progress.
    LaunchedEffect(matches) {
        // A jump still running would scroll the new list to a row position taken from the old one.
        jumpJob.value?.cancel()
        touchedLetter.value = null
        listState.scrollToItem(0)
    }
    LaunchedEffect(initialSearch) {
        if (initialSearch) {
            // This runs only when the page opens in search mode. A later change to false leaves
            // focus alone.
            focus.requestFocus()
            keyboard?.show()
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
            .padding(start = ScreenInset, end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        QuietAction("back", back, "Back")
        // Search field in the headline style, set in serif.
        BasicTextField(
            value = query.value,
            onValueChange = { query.value = it },
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.onBackground),
            keyboardActions = KeyboardActions(onGo = {
                matches.firstOrNull()?.let(launch)
            }),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
            textStyle = MaterialTheme.typography.headlineMedium.copy(
                color = MaterialTheme.colorScheme.onBackground,
                fontFamily = FontFamily.Serif,
                fontSize = AppTextSize,
            ),
            modifier = Modifier
                .fillMaxWidth()
                .padding(end = 24.dp)
                .focusRequester(focus)
                .padding(vertical = 20.dp),
            decorationBox = { inner ->
                Box {
                    // A query holding only spaces is not empty, so it hides the placeholder.
                    if (query.value.isEmpty()) {
                        Text(
                            "Search apps",
                            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
                            fontFamily = FontFamily.Serif,
                            fontSize = AppTextSize,
                        )
                    }
                    // The field is drawn after the placeholder so that text and cursor sit on top.
                    inner()
                }
            },
        )
        FineRule()
        Text(
            text = "${matches.size} apps",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.68f),
            fontSize = SupportingTextSize,
            modifier = Modifier.padding(vertical = 16.dp),
        )
        // The letter index only shows for the full, unfiltered list.
        val indexOnScreen = query.value.isBlank() && matches.isNotEmpty()
        BoxWithConstraints(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            LazyColumn(
                state = listState,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(end = if (indexOnScreen) 48.dp else 24.dp),
                contentPadding = PaddingValues(
                    bottom = if (indexOnScreen) {
                        (maxHeight - 56.dp).coerceAtLeast(24.dp)
                    } else {
                        24.dp
                    },
                ),
            ) {
                items(
                    count = matches.size,
                    key = { matches[it].id },
                    contentType = { "app" },
                ) { index ->
                    VerbalForm.AppsPageItem(matches, index, actions, launch)
                }
            }
            if (indexOnScreen) {
                // Initial of the first visible row.
                val visibleLetter by remember(initials, listState) {
                    // derivedStateOf recomposes only when the initial under the top row changes,
                    // not on every scrolled pixel. getOrNull yields null when there is no row at
                    // that index.
                    derivedStateOf { initials.getOrNull(listState.firstVisibleItemIndex) }
                }
                // A held letter wins over the scroll position.
                val guide = touchedLetter.value ?: visibleLetter
                AlphabetIndex(
                    letters = alphabet,
                    available = letterIndex.keys,
                    selected = guide,
                    onSelect = { letter ->
                        keyboard?.hide()
                        appsPageJumpTo(matches, letterIndex, alphabet, scope, jumpJob, listState, letter)
                    },
                    onTouch = { touchedLetter.value = it },
                    modifier = Modifier
                        .align(Alignment.CenterEnd)
                        .fillMaxHeight()
                        .width(40.dp),
                )
                // Enlarged copy of the held letter beside the index.
                touchedLetter.value?.let { held ->
                    Text(
                        text = held.toString(),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontFamily = FontFamily.Serif,
                        fontSize = ClockTextSize,
                        modifier = Modifier
                            .align(Alignment.CenterEnd)
                            .padding(end = 56.dp)
                            .background(MaterialTheme.colorScheme.background)
                            .padding(12.dp)
                            // Hidden from accessibility services.
                            .clearAndSetSemantics { },
                    )
                }
            }
        }
    }
}
