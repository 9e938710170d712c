/*
 * Reads one fixed package's version name and code through PackageManagerCompat, looking it up
 * again on every call, and falls back to "unknown" or -1 when the info is missing.
 */
package roro.stellar.server.service.info

import android.content.pm.PackageInfo
import android.os.Build

import roro.stellar.server.util.PackageManagerCompat

class VersionProvider {
    private fun getManagerPackageInfo(): PackageInfo? {
        return PackageManagerCompat.getPackageInfo("com.belvaro.hd", 0L, 0)
    }

    fun getVersionName(): String {
        val pi = getManagerPackageInfo()
        return pi?.versionName ?: "unknown"
    }

    fun getVersionCode(): Int {
        val pi = getManagerPackageInfo() ?: return -1
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // Long.toInt keeps only the low 32 bits of the long version code.
                pi.longVersionCode.toInt()
            } else {
                pi.versionCode
            }
        } catch (e: Exception) {
            -1
        }
    }
}
