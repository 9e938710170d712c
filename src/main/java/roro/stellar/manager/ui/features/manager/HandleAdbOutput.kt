/*
 * Turns one chunk of starter output into progress on the step list. Each step is found by
 * comparing its title with a localized string, so a missing step gives index -1 and its updates
 * are skipped. Only the first matching marker branch runs per call, moving steps from connect
 * through check and start to the binder wait, where waitForService takes over. Separately, every
 * line with the error prefix is reported through setError against the current step.
 */
package roro.stellar.manager.ui.features.manager

import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import roro.stellar.manager.R

internal fun StarterViewModel.handleAdbOutput(scope: CoroutineScope, output: String) {
    // This snapshot is taken once, so the indices and status checks below do not see updates made
    // earlier in this same call.
    val steps = _steps.value

    val connectStepIdx = steps.indexOfFirst { it.title == context.getString(R.string.connect_adb_service) }
    val verifyStepIdx = steps.indexOfFirst { it.title == context.getString(R.string.verify_connection) }
    val checkStepIdx = steps.indexOfFirst { it.title == context.getString(R.string.check_existing_service) }
    val startStepIdx = steps.indexOfFirst { it.title == context.getString(R.string.start_service_process) }
    val waitForBinderStepIdx = steps.indexOfFirst { it.title == context.getString(R.string.wait_binder_response) }

    when {
        // Both connection steps are completed at once. Because when stops at the first match,
        // output containing this text skips the later marker branches in the same call.
        output.contains("connected") -> {
            if (connectStepIdx >= 0) updateStep(connectStepIdx, StepStatus.COMPLETED, context.getString(R.string.connection_success))
            if (verifyStepIdx >= 0) updateStep(verifyStepIdx, StepStatus.COMPLETED, context.getString(R.string.verification_passed))
        }

        output.contains("检查现有服务") || output.contains("终止现有服务") -> {
            // Earlier steps are completed only if still pending, so an existing completion message
            // is not replaced.
            if (connectStepIdx >= 0 && steps[connectStepIdx].status != StepStatus.COMPLETED) {
                updateStep(connectStepIdx, StepStatus.COMPLETED, context.getString(R.string.connection_success))
            }
            if (verifyStepIdx >= 0 && steps[verifyStepIdx].status != StepStatus.COMPLETED) {
                updateStep(verifyStepIdx, StepStatus.COMPLETED, context.getString(R.string.verification_passed))
            }

            if (checkStepIdx >= 0) updateStep(checkStepIdx, StepStatus.RUNNING, context.getString(R.string.checking_ellipsis))
        }

        output.contains("启动服务进程") -> {
            if (checkStepIdx >= 0) updateStep(checkStepIdx, StepStatus.COMPLETED, context.getString(R.string.completed))

            if (startStepIdx >= 0) updateStep(startStepIdx, StepStatus.RUNNING, context.getString(R.string.starting_ellipsis))

            // If the binder step has not progressed after a short delay, move on to waiting for the service
            scope.launch {
                delay(2000.milliseconds)

                // The state is read again after the delay because the earlier snapshot may be
                // stale by then.
                val currentSteps = _steps.value
                val currentWaitForBinderStepIdx = currentSteps.indexOfFirst { it.title == context.getString(R.string.wait_binder_response) }
                // Requiring the step to be neither RUNNING nor COMPLETED stops this path and the
                // process-marker branch from both calling waitForService.
                if (currentWaitForBinderStepIdx >= 0 &&
                    currentSteps[currentWaitForBinderStepIdx].status != StepStatus.RUNNING &&
                    currentSteps[currentWaitForBinderStepIdx].status != StepStatus.COMPLETED
                ) {
                    val currentStartStepIdx = currentSteps.indexOfFirst { it.title == context.getString(R.string.start_service_process) }
                    if (currentStartStepIdx >= 0) {
                        updateStep(currentStartStepIdx, StepStatus.COMPLETED, context.getString(R.string.completed))
                    }

                    updateStep(currentWaitForBinderStepIdx, StepStatus.RUNNING, context.getString(R.string.waiting_response))
                    waitForService()
                }
            }
        }

        output.contains("stellar_server 进程号为") || output.contains("stellar_starter 正常退出") -> {
            if (startStepIdx >= 0) updateStep(startStepIdx, StepStatus.COMPLETED, context.getString(R.string.completed))
            // This is the same guard as the delayed path, but the status here comes from the
            // snapshot taken at the start of this call.
            if (waitForBinderStepIdx >= 0 &&
                steps[waitForBinderStepIdx].status != StepStatus.RUNNING &&
                steps[waitForBinderStepIdx].status != StepStatus.COMPLETED
            ) {
                updateStep(waitForBinderStepIdx, StepStatus.RUNNING, context.getString(R.string.waiting_response))
                waitForService()
            }
        }
    }

    val lines = output.lines()
    for (line in lines) {
        val trimmedLine = line.trim()
        // For example, the line "  错误：timeout " gives an Exception with the message "timeout".
        // Each such line triggers its own setError call.
        if (trimmedLine.startsWith("错误：")) {
            val errorMsg = trimmedLine.substringAfter("错误：").trim()
            val error = Exception(errorMsg)
            setError(error, _currentStepIndex.value)
        }
    }
}
