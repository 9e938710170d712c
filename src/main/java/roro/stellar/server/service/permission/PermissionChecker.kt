/*
 * Decides whether a caller holds a Stellar permission by checking in order: a known permission
 * name, the server's own uid or pid, and a stored allow or deny flag for the uid in ConfigManager.
 * For runtime permissions only, it then checks the grant recorded on the client found for the uid
 * and pid. The rationale check reads the same stored flags.
 */
package roro.stellar.server.service.permission

import roro.stellar.StellarApiConstants
import roro.stellar.server.ClientManager
import roro.stellar.server.ConfigManager
import roro.stellar.server.util.OsUtils

class PermissionChecker(
    private val clientManager: ClientManager,
    private val configManager: ConfigManager
) {

    fun checkSelfPermission(uid: Int, pid: Int, permission: String): Boolean {
        // 未知权限直接拒绝
        if (!StellarApiConstants.PERMISSIONS.contains(permission)) {
            return false
        }

        // 服务自身的调用直接放行
        if (uid == OsUtils.getUid() || pid == OsUtils.getPid()) {
            // A match on either the uid or the pid is enough.
            return true
        }

        val permissionFlags = configManager.find(uid)?.permissions
        // With no config or no entry, flag is null and neither flag check below matches.
        val flag = permissionFlags?.get(permission)
        
        // 1. 优先检查配置管理器中的持久化配置（1 = 允许，2 = 拒绝）
        if (flag == StellarApiConstants.FLAG_ALLOW) {
            return true
        }
        if (flag == StellarApiConstants.FLAG_DENY) {
            return false
        }

        // 2. 非运行时权限没有持久化授权时视为未授权
        if (!StellarApiConstants.isRuntimePermission(permission)) {
            return false
        }
        
        // 3. 运行时权限检查客户端的已授权列表
        return clientManager.requireClient(uid, pid).allowedMap[permission] ?: false
    }

    fun shouldShowRequestPermissionRationale(uid: Int): Boolean {
        val flags = configManager.find(uid)?.permissions ?: return false
        // A missing config, no flag, or an allow flag all give false.
        return flags[StellarApiConstants.PERMISSION_STELLAR] == StellarApiConstants.FLAG_DENY
    }
}
