package roro.stellar.server.util

import android.app.ActivityThread
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

object PackageManagerCompat {
    /** The package manager of the process the service runs in (the system context outside an app). */
    private val packageManager: PackageManager
        get() = (ActivityThread.currentApplication() ?: ActivityThread.systemMain().systemContext).packageManager

    /** The package's info for [userId], or null when it is not installed. */
    fun getPackageInfo(packageName: String, flags: Long, userId: Int): PackageInfo? = try {
        packageManager.getPackageInfoAsUser(packageName, flags.toInt(), userId)
    } catch (e: PackageManager.NameNotFoundException) {
        null
    }
}
