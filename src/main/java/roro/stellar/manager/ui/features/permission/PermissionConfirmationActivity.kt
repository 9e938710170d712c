/*
 * Shows a dialog for one permission request that the service forwarded to the manager, naming the
 * requesting package. The request's uid, pid, request code and permission come from the intent
 * extras and are sent back unchanged with the chosen result. Allow once, always allow, deny and
 * dismissing the dialog all go through answer(), which sends a single result and then finishes the
 * activity.
 */
package roro.stellar.manager.ui.features.permission

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import roro.stellar.Stellar
import roro.stellar.StellarApiConstants
import roro.stellar.manager.R
import roro.stellar.manager.ui.theme.StellarTheme
import roro.stellar.server.StellarService

/** Asks the user about an app's permission request that the service forwarded, and sends the answer back. */
class PermissionConfirmationActivity : ComponentActivity() {
    /**
     * Guards against answering twice, for example a button press followed by the dismiss that
     * finishing can cause.
     */
    private var answered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing package extra shows as an empty name rather than failing.
        val packageName = intent.getStringExtra(StellarService.EXTRA_PACKAGE).orEmpty()
        setContent {
            StellarTheme {
                // Dismissing the dialog counts as a denial, so the service always receives a
                // result.
                AlertDialog(
                    onDismissRequest = { answer(StellarApiConstants.CONFIRM_DENY) },
                    title = { Text(stringResource(R.string.permission_request, packageName)) },
                    confirmButton = {
                        Column {
                            TextButton({ answer(StellarApiConstants.CONFIRM_ALLOW_ONCE) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.allow_once)) }
                            TextButton({ answer(StellarApiConstants.CONFIRM_ALWAYS_ALLOW) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.always_allow)) }
                            TextButton({ answer(StellarApiConstants.CONFIRM_DENY) }, Modifier.fillMaxWidth()) { Text(stringResource(R.string.deny)) }
                        }
                    }
                )
            }
        }
    }

    /**
     * Only the first call sends a result; later calls return at once.
     */
    private fun answer(result: Int) {
        if (answered) return
        answered = true
        try {
            // Missing extras are sent as -1 for the numbers and an empty string for the
            // permission.
            Stellar.requireService().dispatchPermissionConfirmationResult(
                intent.getIntExtra(StellarService.EXTRA_UID, -1), intent.getIntExtra(StellarService.EXTRA_PID, -1),
                intent.getIntExtra(StellarService.EXTRA_REQUEST_CODE, -1), intent.getStringExtra(StellarService.EXTRA_PERMISSION).orEmpty(), result
            )
        } catch (e: Exception) {
            // the service is gone: nothing to answer
        }
        // Finishes even when the service could not be reached, so the dialog never stays open
        // without a way to answer.
        finish()
    }
}
