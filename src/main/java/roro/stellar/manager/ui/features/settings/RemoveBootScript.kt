/*
 * Removes the installed boot script, then on the main thread clears the in-progress flag and, on
 * success, applies the boot mode that was queued before removal, falling back to NONE. The state
 * holders are shared with the caller. The pending mode is consumed and reset here, and the boot
 * mode state changes only inside applyBootMode's completion callback.
 */
package roro.stellar.manager.ui.features.settings

import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roro.stellar.manager.R
import roro.stellar.manager.StellarSettings.BootMode
import roro.stellar.manager.startup.boot.BootScriptManager

internal suspend fun removeBootScript(
    context: Context,
    componentName: ComponentName,
    scope: CoroutineScope,
    scriptActionInProgress: MutableState<Boolean>,
    pendingBootModeAfterScriptRemoval: MutableState<BootMode?>,
    bootMode: MutableState<BootMode>,
    showBootGuideDialog: MutableState<Boolean>,
) {
    val result = BootScriptManager.removeScript()
    // Compose state and the toast are touched on Dispatchers.Main, while removeScript runs on the
    // caller's dispatcher.
    withContext(Dispatchers.Main) {
        scriptActionInProgress.value = false
        if (result.success) {
            val nextBootMode = pendingBootModeAfterScriptRemoval.value ?: BootMode.NONE
            // This is cleared so that a later removal cannot reuse the same queued mode.
            pendingBootModeAfterScriptRemoval.value = null

            if (nextBootMode == BootMode.NONE) {
                applyBootMode(context, componentName, BootMode.NONE, bootMode.value, scope) {
                    bootMode.value = BootMode.NONE
                }
            } else {
                applyBootMode(context, componentName, nextBootMode, bootMode.value, scope) {
                    bootMode.value = nextBootMode
                    // Only BROADCAST opens the boot guide dialog, once the mode has been applied.
                    if (nextBootMode == BootMode.BROADCAST) {
                        showBootGuideDialog.value = true
                    }
                }
            }
        }

        // A toast is shown on both success and failure, and the failure text includes
        // result.message.
        Toast.makeText(
            context,
            if (result.success) context.getString(R.string.boot_script_remove_success)
            else context.getString(R.string.boot_script_remove_failed, result.message),
            Toast.LENGTH_LONG,
        ).show()
    }
}
