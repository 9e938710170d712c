/*
 * With no port found, warns on step 0 and moves on to enabling wireless debugging.
 */
package roro.stellar.manager.ui.features.manager

import roro.stellar.manager.R

/** 未检测到端口：显示警告，进入开启无线调试步骤 */
internal fun StarterViewModel.startDetectionNoPort() {
    updateStep(
            0,
            StepStatus.WARNING,
            context.getString(R.string.no_port_detected)
    )
    showEnableWirelessAdbStep()
}
