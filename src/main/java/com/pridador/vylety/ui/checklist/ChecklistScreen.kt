/*
 * Lists a trip's shared and personal checklist tasks. Any task can be ticked, personal tasks can
 * be deleted, and new personal tasks can be typed or picked from template suggestions. Each change
 * goes to MainViewModel with a callback reporting success and an optional message, and only
 * failures that carry a message reach the snackbar. The text field also drives a debounced
 * suggestion search whose results appear as buttons at the end of the list.
 */
package com.pridador.vylety.ui.checklist

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.pridador.vylety.data.model.ChecklistBundle
import com.pridador.vylety.data.model.ChecklistTask
import com.pridador.vylety.data.model.ChecklistTemplateSuggestion
import com.pridador.vylety.showChecklistSnackbar
import com.pridador.vylety.ui.MainViewModel
import com.pridador.vylety.ui.home.SectionTitle
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Checklist cesty: společné a osobní úkoly, přidání osobního úkolu s návrhy šablon. */
@Composable
fun ChecklistScreen(
    tripId: Int,
    checklist: ChecklistBundle,
    viewModel: MainViewModel,
    snackbarHostState: SnackbarHostState,
) {
    val scope = rememberCoroutineScope()
    var newTask by remember { mutableStateOf("") }
    var suggestions by remember { mutableStateOf(emptyList<ChecklistTemplateSuggestion>()) }
    // Showing a snackbar suspends, so each one runs in a coroutine of this composition's scope.
    val showMessage: (String) -> Unit = { scope.launch { showChecklistSnackbar(snackbarHostState, it) } }
    val onResult: (Boolean, String?) -> Unit = { ok, message -> if (!ok && message != null) showMessage(message) }
    // Blank text is ignored. On success the field and the suggestions are cleared before the
    // shared result handler runs.
    val addTask: (String) -> Unit = { value ->
        if (value.isNotBlank()) {
            viewModel.addPersonalChecklistTask(tripId, value) { ok, message ->
                if (ok) {
                    newTask = ""
                    suggestions = emptyList()
                }
                onResult(ok, message)
            }
        }
    }
    // Each change of newTask cancels the running effect and starts a new one, so the search fires
    // only after 300 ms without typing. Typing "a" then "ab" within 300 ms searches only "ab". The
    // effect also runs once at first composition with the empty text.
    LaunchedEffect(newTask) {
        delay(300)
        viewModel.searchChecklistTasks(newTask) { suggestions = it }
    }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item { SectionTitle("Společné úkoly", Modifier.padding(vertical = 8.dp)) }
        if (checklist.general.isEmpty()) item { Text("Žádné úkoly.") }
        // The g, p and s prefixes keep keys unique across the three sections of this LazyColumn,
        // even when a general and a personal task share a taskId.
        items(checklist.general, key = { "g${it.taskId}" }) { task ->
            TaskRow(task, onToggle = { viewModel.toggleChecklistTask(task.taskId, it, onResult) })
        }
        item { SectionTitle("Osobní úkoly", Modifier.padding(vertical = 8.dp)) }
        items(checklist.personal, key = { "p${it.taskId}" }) { task ->
            TaskRow(
                task,
                onToggle = { viewModel.toggleChecklistTask(task.taskId, it, onResult) },
                onDelete = { viewModel.deletePersonalChecklistTask(tripId, task.taskId, onResult) }
            )
        }
        item {
            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = newTask,
                    onValueChange = { newTask = it },
                    label = { Text("Nový osobní úkol") },
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                Button(onClick = { addTask(newTask) }, modifier = Modifier.padding(start = 8.dp)) { Text("Přidat") }
            }
        }
        // Tapping a suggestion adds its label as a personal task at once.
        items(suggestions, key = { "s${it.templateId}" }) { suggestion ->
            TextButton(onClick = { addTask(suggestion.nazevStitku) }) { Text(suggestion.nazevStitku) }
        }
    }
}

@Composable
private fun TaskRow(task: ChecklistTask, onToggle: (Boolean) -> Unit, onDelete: (() -> Unit)? = null) {
    // The whole row toggles, and onToggle receives the new value, the opposite of isDone. The tick
    // follows task.isDone, so it changes only when an updated task arrives.
    Row(
        Modifier.fillMaxWidth().toggleable(value = task.isDone, role = Role.Checkbox, onValueChange = onToggle),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null onCheckedChange leaves clicks and semantics to the toggleable row.
        Checkbox(checked = task.isDone, onCheckedChange = null)
        Text(task.nazevStitku, modifier = Modifier.weight(1f))
        // Only rows given onDelete, the personal tasks here, show the delete button.
        onDelete?.let {
            IconButton(onClick = it) { Icon(Icons.Default.Delete, contentDescription = "Smazat", tint = MaterialTheme.colorScheme.error) }
        }
    }
}
