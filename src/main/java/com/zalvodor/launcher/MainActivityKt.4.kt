package com.zalvodor.launcher

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val ScreenInset = 24.dp

private val AppTextSize = 16.sp

private val SupportingTextSize = 13.sp

@Composable
internal fun NotesAppPicker(
    apps: List<LaunchApp>,
    choose: (LaunchApp) -> Unit,
    back: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = ScreenInset),
    ) {
        QuietAction("back", back, "Back")

        Text(
            text = "Notes app",
            modifier = Modifier.padding(top = 20.dp, bottom = 12.dp),
            fontSize = AppTextSize,
            fontFamily = FontFamily.Serif,
        )

        Text(
            text = "Choose the app your notes shortcut opens.",
            modifier = Modifier.padding(bottom = 24.dp),
            fontSize = SupportingTextSize,
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
        )

        // With the rule after each row, every app sits between two rules.
        FineRule()

        // Weight gives the list only the height left below the header, so rows scroll while the
        // back action and title stay fixed. An empty list shows just the header and rule.
        LazyColumn(modifier = Modifier.weight(1f)) {
            // Keying by id keeps each row's state with its app when the list changes. Ids must be
            // unique, because Compose rejects duplicate keys.
            items(
                items = apps,
                key = { it.id },
                contentType = { "app" },
            ) { app ->
                QuietAction(
                    app.label,
                    { choose(app) },
                    "Make ${app.label} your notes app",
                )

                FineRule()
            }
        }
    }
}
