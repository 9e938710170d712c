package roro.stellar.server.util

import android.os.Process
import java.io.File

object OsUtils {
    fun getUid(): Int = Process.myUid()

    fun getPid(): Int = Process.myPid()

    /** The process's SELinux context, or null where the kernel gives none. */
    fun getSELinuxContext(): String? =
        try { File("/proc/self/attr/current").readText().trim('\u0000', '\n', ' ').ifEmpty { null } } catch (e: Exception) { null }
}
