/*
 * Holds single-use confirmation tickets keyed by request code in a concurrent map. register stores
 * the uid, pid and permission with a deadline of 5 × 60 × 1000 = 300000 ms ahead. consume succeeds
 * at most once, for a matching caller before that deadline.
 */
package roro.stellar.server.service.permission

import java.util.concurrent.ConcurrentHashMap

/**
 * 临时保存正在等待授权确认结果的请求，超过有效期后失效。
 */
object PendingPermissionConfirmations {

    data class Pending(
        val uid: Int,
        val pid: Int,
        val permission: String,
        /** epoch millis */
        val expireAt: Long
    )

    private const val TTL_MS = 5 * 60 * 1000L

    private val pendingMap = ConcurrentHashMap<Int, Pending>()

    fun register(requestCode: Int, uid: Int, pid: Int, permission: String) {
        // Registering an existing request code replaces the entry and restarts its deadline.
        pendingMap[requestCode] = Pending(uid, pid, permission, System.currentTimeMillis() + TTL_MS)
    }

    fun consume(requestCode: Int, uid: Int, pid: Int, permission: String): Boolean {
        val item = pendingMap[requestCode] ?: return false
        if (System.currentTimeMillis() > item.expireAt) {
            // Expired entries are dropped only here; remove(key, value) leaves alone an entry
            // registered again meanwhile.
            pendingMap.remove(requestCode, item)
            return false
        }
        // A mismatched caller gets false and leaves the entry for the matching one.
        if (item.uid != uid || item.pid != pid || item.permission != permission) return false
        // Only the caller whose remove takes the entry may use it.
        return pendingMap.remove(requestCode, item)
    }
}
