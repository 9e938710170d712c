/*
 * Resets the paging state and loads the first page of log rows on the IO dispatcher through
 * fetchLogPage, which also returns a full list that is stored in allServiceLogs for later paging.
 * If loading fails, a short toast shows the error message and the previous logs stay in place.
 * isLoading is cleared on both paths.
 */
package roro.stellar.manager.ui.features.manager

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roro.stellar.manager.R
import roro.stellar.manager.db.AppDatabase

internal suspend fun loadLogsInitial(
    pageSize: Int,
    isLoading: MutableState<Boolean>,
    hasMore: MutableState<Boolean>,
    allServiceLogs: MutableState<List<LogRow>?>,
    db: AppDatabase,
    logs: MutableState<List<LogRow>>,
    context: Context
) {
    isLoading.value = true
    hasMore.value = true

    // Clearing this before the fetch means loadMoreLogs falls back to the database until the new
    // list arrives.
    allServiceLogs.value = null

    try {
        val (firstPage, allLogs) = withContext(Dispatchers.IO) {
            fetchLogPage(pageSize, db)
        }
        allServiceLogs.value = allLogs
        logs.value = firstPage
        // A full page means more rows may follow: with pageSize 50, a page of 50 rows keeps
        // hasMore true and a page of 30 sets it false.
        hasMore.value = firstPage.size >= pageSize
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            Toast.makeText(
                context,
                context.getString(R.string.load_logs_failed, e.message ?: ""),
                Toast.LENGTH_SHORT
            ).show()
        }
    } finally {
        isLoading.value = false
    }
}
