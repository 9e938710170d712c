/*
 * Marks step 0 as running while root permission is being requested.
 */
package roro.stellar.manager.ui.features.manager

import roro.stellar.manager.R

/** 步骤 0：正在获取 Root 权限 */
internal fun StarterViewModel.startRootChecking() {
    updateStep(0, StepStatus.RUNNING, context.getString(R.string.checking_root_permission))
}
