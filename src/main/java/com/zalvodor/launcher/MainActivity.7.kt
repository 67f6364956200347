package com.zalvodor.launcher

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ScreenInset = 0.dp

private val AppTextSize = 18.sp

private val SupportingTextSize = 14.sp

/**
 * Edits stay in local state until Save. Cancel never calls save, so the caller's dock is
 * untouched.
 */
@Composable
private fun DockEditor(
    apps: List<LaunchApp>,
    dock: List<String>,
    save: (List<String>) -> Unit,
    back: () -> Unit,
    title: String = "Home apps",
) {
    // Working copy of the dock selection, reset whenever the saved dock changes.
    var selected by remember(dock) { mutableStateOf(dock) }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ScreenInset),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            QuietAction("cancel", back, "Cancel")
            // The selection is passed to save before back runs.
            QuietAction("Save", {
                save(selected)
                back()
            })
        }
        Text(
            text = title,
            fontSize = AppTextSize,
            fontFamily = FontFamily.Serif,
            modifier = Modifier.padding(top = 20.dp),
        )
        // The 6 must match the take(6) cap in the click handler.
        Text(
            text = "${selected.size} / 6 selected",
            fontSize = SupportingTextSize,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
        )
        FineRule()
        // weight(1F) gives the list whatever height the header leaves, so only the list scrolls.
        LazyColumn(modifier = Modifier.weight(1F)) {
            // Keys are app ids, so each id must appear only once in apps. LazyColumn rejects
            // duplicate keys.
            items(apps, key = { it.id }, contentType = { "app-toggle" }) { app ->
                val active = app.id in selected
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable {
                            // Removing drops the id wherever it sits. Adding appends it, then
                            // take(6) keeps the first six, so with six already selected a seventh
                            // tap is dropped and the list is unchanged. Dock order is tap order.
                            selected = if (active) selected - app.id else (selected + app.id).take(6)
                        }
                        .padding(vertical = 22.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                ) {
                    Text(app.label, fontSize = AppTextSize)
                    Text(
                        text = if (active) "shown" else "hidden",
                        fontSize = 13.sp,
                        fontStyle = FontStyle.Italic,
                        color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
                    )
                }
                FineRule()
            }
        }
    }
}
