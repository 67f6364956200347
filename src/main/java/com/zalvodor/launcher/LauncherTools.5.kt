package com.zalvodor.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Lets the user reorder the chosen home apps by dragging them, with move actions for
// accessibility, and then save or cancel.
@Composable fun ReorderFavorites(apps: List<LaunchApp>, favorites: List<String>, save: (List<String>) -> Unit, back: () -> Unit) {
  // Favorites whose app is no longer in the list are dropped, and any unsaved order is reset when
  // favorites changes.
  val ordered = remember(favorites) { mutableStateOf(favorites.filter { id -> apps.any { it.id == id } }) }
  val dragging = remember { mutableStateOf<String?>(null) }
  val values = ordered.value
  // The drag block outlives recompositions, so it reads the order through this state rather than
  // capturing a list that would go stale.
  val latest = rememberUpdatedState(values)
  val labels = remember(apps) { apps.associate { it.id to it.label } }
  Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(horizontal = 32.dp)) {
    Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
      QuietAction("cancel", back)
      QuietAction("Save", remember(save, back, ordered) { { save(ordered.value); back() } })
    }
    Text("Reorder favorites", Modifier.padding(vertical = 16.dp), fontSize = 26.sp)
    Text("Hold an app name, then drag it up or down.", fontSize = 14.sp)
    if (values.isEmpty()) Text("Choose home apps in Settings first.", Modifier.padding(top = 24.dp))
    BoxWithConstraints(Modifier.weight(1f).fillMaxWidth().padding(top = 20.dp)) {
      fun move(id: String, target: Int) {
        // Unknown ids, out-of-range targets and moves onto the same row are ignored.
        val from = ordered.value.indexOf(id); if (from < 0 || target !in ordered.value.indices || target == from) return
        ordered.value = ordered.value.toMutableList().apply { add(target, removeAt(from)) }
      }
      // Rows share the available height but never exceed 64 dp; the floor of 1 avoids dividing by
      // zero when the list is empty. 400 dp and 10 apps give 40 dp rows; 3 apps give 64.
      val rowHeight = (maxHeight / values.size.coerceAtLeast(1)).coerceAtMost(64.dp); val density = LocalDensity.current
      // The gesture handler restarts only when the row height changes, so an ongoing drag is not
      // cut off by each reorder.
      val rowPx = with(density) { rowHeight.toPx() }; val block = remember(latest, rowPx, ordered) { reorderDragBlock(rowPx, latest, dragging, ordered) }
      Column(Modifier.fillMaxWidth().pointerInput(rowPx, block)) {
        values.forEachIndexed { index, id -> key(id) {
          Row(Modifier.fillMaxWidth().height(rowHeight).background(MaterialTheme.colorScheme.onBackground.copy(alpha = if (dragging.value == id) .10f else 0f)).semantics { customActions = buildList {
            if (index > 0) add(CustomAccessibilityAction("Move up") { move(id, index - 1); true })
            if (index < ordered.value.lastIndex) add(CustomAccessibilityAction("Move down") { move(id, index + 1); true })
          } }, verticalAlignment = Alignment.CenterVertically) { Text(labels[id] ?: "Unavailable app", Modifier.weight(1f), fontSize = 26.sp, overflow = TextOverflow.Ellipsis, maxLines = 1); Text("${index + 1}", fontSize = 14.sp) }
        } }
      }
    }
  }
}

// A long press picks the row under the finger; dragging then moves that app to the row under the pointer.
private fun reorderDragBlock(rowPx: Float, latest: State<List<String>>, dragging: MutableState<String?>, ordered: MutableState<List<String>>):
  suspend PointerInputScope.() -> Unit = {
  detectDragGesturesAfterLongPress(
    onDragStart = { offset -> dragging.value = latest.value.getOrNull((offset.y / rowPx).toInt()) },
    onDragEnd = { dragging.value = null },
    onDragCancel = { dragging.value = null },
    onDrag = { change, _ ->
      val id = dragging.value
      val current = latest.value
      val from = if (id == null) -1 else current.indexOf(id)
      if (from >= 0) {
        // The change is consumed only while a row is held, so other handlers don't also act on it.
        change.consume()
        // The pointer's y divided by the row height gives the row under it, clamped so dragging
        // past either end targets the first or last row. With rows of 100 px, y = 250 gives row 2.
        val target = (change.position.y / rowPx).toInt().coerceIn(0, current.lastIndex)
        if (target != from) ordered.value = current.toMutableList().apply { add(target, removeAt(from)) }
      }
    }
  )
}
