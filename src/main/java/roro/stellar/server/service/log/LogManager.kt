/*
 * Serves the shared Logger buffer: every formatted entry, or, for one uid, entries since that
 * client attached, plus clearing the buffer.
 */
package roro.stellar.server.service.log

import roro.stellar.server.ClientManager
import roro.stellar.server.util.Logger

class LogManager(private val clientManager: ClientManager) {
    
    fun getLogs(): List<String> {
        return Logger.getLogsFormatted()
    }
    
    fun getLogsForUid(uid: Int): List<String>? {
        // Null when the uid has no client; with several clients, the first one found sets the
        // start time.
        val client = clientManager.findClients(uid).firstOrNull() ?: return null
        return Logger.getLogsSince(client.attachTime)
    }

    fun clearLogs() {
        Logger.clearLogs()
    }
}
