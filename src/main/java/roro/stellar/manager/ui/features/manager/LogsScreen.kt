/*
 * Shows log rows a page at a time in a lazy list, with a button that clears the logs. The screen
 * keeps its list, the whole service log when one was fetched, and the loading flags as remembered
 * state. It hands that state to loadLogsInitial on first composition and after each clear, and to
 * loadMoreLogs when the last row appears. Clearing empties the service's logs when the service
 * answers and always empties the saved database rows.
 */
package roro.stellar.manager.ui.features.manager

import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import roro.stellar.Stellar
import roro.stellar.manager.R
import roro.stellar.manager.db.AppDatabase

/**
 * The number of rows loaded on the first load and on each later load.
 */
private const val PAGE_SIZE = 50

/** The service's logs when it runs, else the saved starter output; more rows load at the end of the list. */
@Composable
fun LogsScreen() {
    val context = LocalContext.current
    val db = remember { AppDatabase.get(context) }
    val scope = rememberCoroutineScope()
    // The rows shown so far; each row's index is its place in the whole list.
    val logs = remember { mutableStateOf<List<LogRow>>(emptyList()) }
    // Non-null only when the logs were fetched whole from the service, so later pages can be cut
    // from memory; null means pages come from the database.
    val allServiceLogs = remember { mutableStateOf<List<LogRow>?>(null) }
    val isLoading = remember { mutableStateOf(false) }
    val isLoadingMore = remember { mutableStateOf(false) }
    // Starts as true so the first time the last row appears it can trigger a load; the loaders
    // receive this state and can switch it off.
    val hasMore = remember { mutableStateOf(true) }
    // Passes the same state objects used on the first load, so a reload after clearing replaces
    // the list instead of adding to it.
    val reload: suspend () -> Unit = { loadLogsInitial(PAGE_SIZE, isLoading, hasMore, allServiceLogs, db, logs, context) }
    LaunchedEffect(Unit) { reload() }

    Surface(Modifier.fillMaxSize()) {
        Column(Modifier.padding(16.dp)) {
            Row {
                Text(stringResource(R.string.service_logs), Modifier.weight(1f), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Button(onClick = {
                    scope.launch {
                        try {
                            withContext(Dispatchers.IO) {
                                // The service's logs are cleared only when the service answers;
                                // the database rows are cleared in every case that reaches this
                                // point.
                                if (Stellar.pingBinder()) Stellar.requireService().clearLogs()
                                db.logDao().clear()
                            }
                            Toast.makeText(context, context.getString(R.string.logs_cleared), Toast.LENGTH_SHORT).show()
                        } catch (e: Exception) {
                            Toast.makeText(context, context.getString(R.string.clear_logs_failed), Toast.LENGTH_SHORT).show()
                        }
                        // Reloads whether clearing worked or failed, so the list shows what is
                        // actually left.
                        reload()
                    }
                }) { Text(stringResource(R.string.clear_logs)) }
            }
            // Waiting for isLoading to be false keeps the empty message from flashing before the
            // first page arrives.
            if (!isLoading.value && logs.value.isEmpty()) Text(stringResource(R.string.no_logs), Modifier.padding(top = 16.dp))
            LazyColumn(Modifier.fillMaxWidth()) {
                // Rows are keyed by their index in the whole list, so rows added to the end keep
                // the keys of the rows already shown.
                itemsIndexed(logs.value, key = { _, row -> row.index }) { i, row ->
                    Text(row.text, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                    // Only the last row, and only while more rows may exist and no page is
                    // loading, triggers a load; keying the effect on the list size runs it once
                    // for each list length, so for example 50 rows trigger it once and 100 rows
                    // trigger it again.
                    if (i == logs.value.lastIndex && hasMore.value && !isLoadingMore.value) {
                        LaunchedEffect(logs.value.size) { loadMoreLogs(PAGE_SIZE, isLoadingMore, logs, db, allServiceLogs, hasMore) }
                    }
                }
            }
        }
    }
}
