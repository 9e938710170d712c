/*
 * Installs the boot script on whatever dispatcher the caller's coroutine is using. It then passes
 * the result, along with the Compose state it updates, to showBootScriptResult on the main
 * dispatcher.
 */
package roro.stellar.manager.ui.features.settings

import android.content.ComponentName
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import roro.stellar.manager.StellarSettings
import roro.stellar.manager.startup.boot.BootScriptManager

/** 在调用方的调度器上安装 boot 脚本，再切回 Main 展示结果.
 *  成功后自动把启动方式切到 SCRIPT. */
internal suspend fun installBootScript(
    context: Context,
    componentName: ComponentName,
    scope: CoroutineScope,
    scriptActionInProgress: MutableState<Boolean>,
    bootMode: MutableState<StellarSettings.BootMode>,
) {
    // Nothing here changes the dispatcher, so the install runs in the caller's coroutine context.
    val result = BootScriptManager.installScript()
    // The result handler writes Compose state and shows a Toast, so it runs on Main.
    withContext(Dispatchers.Main) {
        showBootScriptResult(
            result, context, componentName, scope, scriptActionInProgress, bootMode,
        )
    }
}
