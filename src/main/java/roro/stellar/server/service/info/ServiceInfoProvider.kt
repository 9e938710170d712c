/*
 * Collects server identity details in one place: the fixed API version, this process's uid and
 * SELinux context from OsUtils, and a package's version, delegated to VersionProvider.
 */
package roro.stellar.server.service.info

import roro.stellar.StellarApiConstants
import roro.stellar.server.util.OsUtils

class ServiceInfoProvider(private val versionProvider: VersionProvider) {

    fun getVersion(): Int = StellarApiConstants.SERVER_VERSION

    fun getUid(): Int = OsUtils.getUid()

    fun getSELinuxContext(): String? = OsUtils.getSELinuxContext()

    fun getVersionName(): String? = versionProvider.getVersionName()

    fun getVersionCode(): Int = versionProvider.getVersionCode()
}
