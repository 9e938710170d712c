/*
 * Appends the next page of rows to logs. It slices that page from allServiceLogs when that list is
 * present, and otherwise queries the database on the IO dispatcher.
 */
package roro.stellar.manager.ui.features.manager

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roro.stellar.manager.db.AppDatabase

internal suspend fun loadMoreLogs(
    pageSize: Int,
    isLoadingMore: MutableState<Boolean>,
    logs: MutableState<List<LogRow>>,
    db: AppDatabase,
    allServiceLogs: MutableState<List<LogRow>?>,
    hasMore: MutableState<Boolean>
) {
    isLoadingMore.value = true
    try {
        // The offset is the number of rows already shown. For example, with 100 loaded and
        // pageSize 50, the next page covers rows 100 to 149.
        val offset = logs.value.size
        val nextPage = withContext(Dispatchers.IO) {
            val cached = allServiceLogs.value
            if (cached != null) cached.drop(offset).take(pageSize)
            else db.logDao().getPage(pageSize, offset).toDatabaseLogRows(offset)
        }

        if (nextPage.isEmpty()) {
            hasMore.value = false
        } else {
            logs.value = logs.value + nextPage
            hasMore.value = nextPage.size >= pageSize
        }
    } catch (e: Exception) {
        // Any error stops further paging instead of letting the caller retry.
        hasMore.value = false
    } finally {
        isLoadingMore.value = false
    }
}
