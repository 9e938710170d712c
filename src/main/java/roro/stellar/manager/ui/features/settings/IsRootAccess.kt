/*
 * Reports whether the libsu shell runs as root, treating any thrown exception as false.
 */
package roro.stellar.manager.ui.features.settings

import com.topjohnwu.superuser.Shell

internal suspend fun isRootAccess(): Boolean = try {
    Shell.getShell().isRoot
} catch (_: Exception) {
    false
}
