/*
 * Turns a BootScriptManager.Result into UI feedback. It clears the in-progress flag, and on
 * success asks applyBootMode to switch to SCRIPT. It always shows a long Toast. Because it writes
 * Compose state and shows a Toast, installBootScript calls it on Main.
 */
package roro.stellar.manager.ui.features.settings

import android.content.ComponentName
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import roro.stellar.manager.R
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.startup.boot.BootScriptManager

/**
 * showBootScriptResult — UI 层的结果展示：解锁按钮 + 成功时把启动方式切到 SCRIPT + 弹 Toast。
 *
 * 拿到 BootScriptManager.Result 后，在 Main 上调本函数：
 *   - result.success → 自动把启动方式切到 SCRIPT (走 applyBootMode 流程)
 *   - 都弹 Toast 显示结果
 */
internal fun showBootScriptResult(
    result: BootScriptManager.Result,
    context: Context,
    componentName: ComponentName,
    scope: CoroutineScope,
    scriptActionInProgress: MutableState<Boolean>,
    bootMode: MutableState<StellarSettings.BootMode>,
) {
    // The flag is cleared first, for both outcomes, so the button unlocks even when the install
    // failed.
    scriptActionInProgress.value = false
    // bootMode becomes SCRIPT only through the onSuccess callback. Its current value is passed to
    // applyBootMode along with the SCRIPT target.
    if (result.success) {
        // 切换成功后把 bootMode 设为 SCRIPT
        applyBootMode(
            context, componentName,
            StellarSettings.BootMode.SCRIPT, bootMode.value, scope,
            onSuccess = { bootMode.value = StellarSettings.BootMode.SCRIPT },
        )
    }
    // The Toast is shown after applyBootMode returns. On failure, result.message fills the format
    // argument of the failure string.
    Toast.makeText(
        context,
        if (result.success) context.getString(R.string.boot_script_install_success)
        else context.getString(R.string.boot_script_install_failed, result.message),
        Toast.LENGTH_LONG,
    ).show()
}
