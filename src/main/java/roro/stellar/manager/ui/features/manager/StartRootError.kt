/*
 * Wraps the message in an Exception and reports it against step 2.
 */
package roro.stellar.manager.ui.features.manager

/** 步骤 2 出错 */
internal fun StarterViewModel.startRootError(errorMsg: String) {
    setError(Exception(errorMsg), 2)
}
