package roro.stellar.manager.ui.features.manager

/** 无 Root 权限 */
internal fun StarterViewModel.startRootNotRooted() {
    // Fails at step 0, the Root permission step.
    setError(NotRootedException(), 0)
}
