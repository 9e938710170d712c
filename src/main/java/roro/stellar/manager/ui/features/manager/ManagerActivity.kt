/*
 * Hosts either the logs screen or the starter screen, chosen by the extras of the intent that
 * opened it. The companion builds both kinds of intent, so the extra names stay private to this
 * file. The StarterViewModel is built from the starter extras through a factory, and the start
 * sequence is launched only when the activity is first created.
 */
package roro.stellar.manager.ui.features.manager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import roro.stellar.manager.ui.theme.StellarTheme

/** The starter screen (starting the service) and the logs screen. */
class ManagerActivity : ComponentActivity() {
    /**
     * The factory reads the intent when the ViewModel is first requested; a missing port becomes
     * -1 and missing flags become false.
     */
    private val starterViewModel: StarterViewModel by viewModels {
        viewModelFactory {
            initializer {
                StarterViewModel(
                    applicationContext, intent.getBooleanExtra(EXTRA_IS_ROOT, false), intent.getStringExtra(EXTRA_HOST),
                    intent.getIntExtra(EXTRA_PORT, -1), intent.getBooleanExtra(EXTRA_SECURE_SETTINGS, false)
                )
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A logs intent shows only LogsScreen and returns before the starter ViewModel is touched,
        // so no start is launched.
        if (intent.getBooleanExtra(EXTRA_LOGS, false)) {
            setContent { StellarTheme { LogsScreen() } }
            return
        }
        // On recreation, for example after a rotation, the ViewModel survives with its running
        // job, so calling start() again would restart the steps.
        if (savedInstanceState == null) starterViewModel.start()
        setContent { StellarTheme { StarterScreen(starterViewModel, onClose = ::finish) } }
    }

    companion object {
        private const val EXTRA_IS_ROOT = "isRoot"
        private const val EXTRA_HOST = "host"
        private const val EXTRA_PORT = "port"
        private const val EXTRA_SECURE_SETTINGS = "hasSecureSettings"
        private const val EXTRA_LOGS = "logs"

        fun createLogsIntent(context: Context): Intent = Intent(context, ManagerActivity::class.java).putExtra(EXTRA_LOGS, true)

        /**
         * The host extra may be null; in that case the starter falls back to loopback when it
         * pairs and connects.
         */
        fun createStarterIntent(context: Context, isRoot: Boolean, hostname: String?, port: Int, hasSecureSettings: Boolean): Intent =
            Intent(context, ManagerActivity::class.java)
                .putExtra(EXTRA_IS_ROOT, isRoot).putExtra(EXTRA_HOST, hostname)
                .putExtra(EXTRA_PORT, port).putExtra(EXTRA_SECURE_SETTINGS, hasSecureSettings)
    }
}
