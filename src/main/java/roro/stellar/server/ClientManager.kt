/*
 * Keeps attached processes in a copy-on-write list, so readers can iterate while attach changes
 * it.
 */
package roro.stellar.server

import java.util.concurrent.CopyOnWriteArrayList

/** The apps attached to the service, one record per process. */
class ClientManager {

    class ClientRecord(val uid: Int, val pid: Int, val packageName: String, val attachTime: Long) {
        /** Runtime permissions allowed once, for this process only. */
        val allowedMap = mutableMapOf<String, Boolean>()
    }

    val clients = CopyOnWriteArrayList<ClientRecord>()

    fun attach(uid: Int, pid: Int, packageName: String): ClientRecord {
        // Reattaching from the same uid and pid drops the old record, and with it every permission
        // that was allowed once.
        clients.removeAll { it.uid == uid && it.pid == pid }
        return ClientRecord(uid, pid, packageName, System.currentTimeMillis()).also { clients += it }
    }

    /**
     * One uid can have several records, one per process.
     */
    fun findClients(uid: Int): List<ClientRecord> = clients.filter { it.uid == uid }

    fun findClient(uid: Int, pid: Int): ClientRecord? = clients.firstOrNull { it.uid == uid && it.pid == pid }

    fun requireClient(uid: Int, pid: Int): ClientRecord =
        findClient(uid, pid) ?: throw IllegalStateException("Client (uid=$uid, pid=$pid) is not attached")
}
