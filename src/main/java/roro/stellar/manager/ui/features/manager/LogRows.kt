package roro.stellar.manager.ui.features.manager

import roro.stellar.Stellar
import roro.stellar.manager.db.AppDatabase
import roro.stellar.manager.db.LogEntity

/** One row of the logs screen; [index] is its place in the whole list. */
data class LogRow(val index: Int, val text: String)

internal fun List<LogEntity>.toDatabaseLogRows(offset: Int): List<LogRow> = mapIndexed { i, entity -> LogRow(offset + i, entity.line) }

/**
 * The first page of logs and, when the service runs, all of its logs (paged in memory after
 * that); without the service, the first page of the saved rows and null.
 */
internal fun fetchLogPage(pageSize: Int, db: AppDatabase): Pair<List<LogRow>, List<LogRow>?> {
    if (Stellar.pingBinder()) {
        val all = Stellar.requireService().logs.mapIndexed { i, line -> LogRow(i, line) }
        return all.take(pageSize) to all
    }
    return db.logDao().getPage(pageSize, 0).toDatabaseLogRows(0) to null
}
