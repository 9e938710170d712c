package roro.stellar

object StellarApiConstants {
    const val SERVER_VERSION = 1

    /** The service's own permission, and the one that apps of the compat layer use. */
    const val PERMISSION_STELLAR = "stellar"
    const val PERMISSION_SHIZUKU = "shizuku"
    val PERMISSIONS = listOf(PERMISSION_STELLAR, PERMISSION_SHIZUKU)

    /** Runtime permissions are asked for while the app runs; the compat layer's only comes from a saved flag. */
    fun isRuntimePermission(permission: String): Boolean = permission == PERMISSION_STELLAR

    /** Saved per-app flags (none = ask). */
    const val FLAG_ASK = 0
    const val FLAG_ALLOW = 1
    const val FLAG_DENY = 2

    /** Answers of the manager's confirmation screen. */
    const val CONFIRM_DENY = 0
    const val CONFIRM_ALLOW_ONCE = 1
    const val CONFIRM_ALWAYS_ALLOW = 2
}
