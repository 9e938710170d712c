/*
 * Runs the starter command through the root shell after boot, on a worker thread that goAsync
 * keeps the broadcast open for.
 */
package roro.stellar.manager.startup.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.topjohnwu.superuser.Shell
import roro.stellar.manager.ui.features.manager.StarterViewModel

/** Starts the service at boot (boot mode BROADCAST) the way the root start does. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED && intent.action != Intent.ACTION_LOCKED_BOOT_COMPLETED) return
        val pending = goAsync()
        Thread {
            try {
                // Without root nothing runs; the finally block still finishes the broadcast if the
                // shell throws.
                if (Shell.getShell().isRoot) Shell.cmd(StarterViewModel.starterCommand(context)).exec()
            } finally {
                pending.finish()
            }
        }.start()
    }
}
