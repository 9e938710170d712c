package roro.stellar.manager.startup.boot

import com.topjohnwu.superuser.Shell
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.ui.features.manager.StarterViewModel

/**
 * The boot script that a root manager's late-start service runs: it starts the service at boot.
 * Written and removed through the root shell. The system property "stellar.boot_script_dir" sets
 * the folder (default /data/adb/service.d).
 */
object BootScriptManager {
    class Result(val success: Boolean, val message: String)

    private val scriptFile: String
        get() = System.getProperty("stellar.boot_script_dir", "/data/adb/service.d") + "/stellar.sh"

    fun installScript(): Result {
        if (!Shell.getShell().isRoot) return Result(false, "no root")
        val command = StarterViewModel.starterCommand(StellarSettings.context)
        val dir = scriptFile.substringBeforeLast('/')
        // One chained command: it succeeds only when every step does.
        val result = Shell.cmd(
            "mkdir -p '$dir' && " +
            "printf '#!/system/bin/sh\\n%s\\n' '$command' > '$scriptFile' && " +
            "chmod 755 '$scriptFile'"
        ).exec()
        return Result(result.isSuccess, result.err.joinToString("\n"))
    }

    fun removeScript(): Result {
        if (!Shell.getShell().isRoot) return Result(false, "no root")
        val result = Shell.cmd("rm -f '$scriptFile'").exec()
        return Result(result.isSuccess, result.err.joinToString("\n"))
    }

    fun isScriptInstalled(): Boolean = Shell.cmd("test -f '$scriptFile'").exec().isSuccess
}
