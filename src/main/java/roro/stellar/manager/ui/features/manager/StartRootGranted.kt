/*
 * Once root is granted, completes step 0 and at once sets step 1 running as the checking step.
 */
package roro.stellar.manager.ui.features.manager

import roro.stellar.manager.R

/** Root 权限已获取 */
internal fun StarterViewModel.startRootGranted() {
    updateStep(0, StepStatus.COMPLETED, context.getString(R.string.root_permission_acquired))
    updateStep(1, StepStatus.RUNNING, context.getString(R.string.checking_ellipsis))
}
