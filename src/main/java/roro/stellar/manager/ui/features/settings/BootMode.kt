package roro.stellar.manager.ui.features.settings

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import roro.stellar.manager.R
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.StellarSettings.BootMode

/**
 * Switches the boot start mode from [current] to [mode]: the boot receiver is enabled only for
 * BROADCAST, and the mode is saved; on failure [current] stays and a toast tells so.
 */
internal fun applyBootMode(
    context: Context,
    componentName: ComponentName,
    mode: BootMode,
    current: BootMode,
    scope: CoroutineScope,
    onSuccess: () -> Unit,
) {
    scope.launch {
        try {
            withContext(Dispatchers.IO) {
                context.packageManager.setComponentEnabledSetting(
                    componentName,
                    if (mode == BootMode.BROADCAST) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP
                )
                StellarSettings.bootMode = mode
            }
            onSuccess()
        } catch (e: Exception) {
            Toast.makeText(context, context.getString(R.string.setting_failed), Toast.LENGTH_SHORT).show()
        }
    }
}

/** Starting over wireless ADB at boot needs wireless debugging (Android 11). */
internal fun isBootAdbStartAvailable(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
