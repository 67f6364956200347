package com.zalvodor.launcher

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp

// A full-width row that toggles like a switch, showing the label and whether it is shown or hidden.
@Composable
private fun ShortcutVisibility(
    label: String,
    visible: Boolean,
    change: (Boolean) -> Unit
) {
    // Toggleable comes before padding so the padded area is clickable too, and the 48dp minimum
    // counts the padding. Tapping passes the negated value to change, and Role.Switch makes
    // accessibility services announce the row as a switch.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .toggleable(
                value = visible,
                role = Role.Switch,
                onValueChange = change
            )
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        // Weight takes the leftover width, so a long label wraps instead of pushing the state text
        // off the row.
        Text(
            text = label,
            modifier = Modifier.weight(1f),
            fontSize = SupportingTextSize
        )
        Text(
            text = if (visible) "shown" else "hidden",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.65f),
            fontSize = SupportingTextSize
        )
    }
}
