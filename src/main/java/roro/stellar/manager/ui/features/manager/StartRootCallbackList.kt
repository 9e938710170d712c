/*
 * Takes each line of starter shell output, appends it to the view model's log, and matches marker
 * text to advance steps 1 to 3 on the main thread. Checking or stopping an existing service keeps
 * step 1 running. Starting the service process completes step 1 and starts step 2. A normal
 * stellar_starter exit completes step 2, puts step 3 into waiting and hands over to
 * waitForService.
 */
package roro.stellar.manager.ui.features.manager

import androidx.lifecycle.viewModelScope
import com.topjohnwu.superuser.CallbackList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import roro.stellar.manager.R

/** 运行 starter 命令时捕获 shell 输出，并推进步骤状态。 */
@Suppress("DEPRECATION")
internal class StartRootCallbackList(
        private val viewModel: StarterViewModel
) : CallbackList<String>() {
    override fun onAddElement(line: String?) {
        // Null lines are dropped; every other line is logged even if it matches no marker.
        line?.let {
            viewModel.addOutputLine(it)
            viewModel.viewModelScope.launch(Dispatchers.Main) {
                when {
                    // Markers are matched as substrings, and only the first matching branch runs.
                    it.contains("检查现有服务") || it.contains("终止现有服务") ->
                            viewModel.updateStep(
                                    1,
                                    StepStatus.RUNNING,
                                    viewModel.context.getString(R.string.checking_ellipsis)
                            )
                    it.contains("启动服务进程") -> {
                        viewModel.updateStep(
                                1,
                                StepStatus.COMPLETED,
                                viewModel.context.getString(R.string.completed)
                        )
                        viewModel.updateStep(
                                2,
                                StepStatus.RUNNING,
                                viewModel.context.getString(R.string.starting_ellipsis)
                        )
                    }
                    it.contains("stellar_starter 正常退出") -> {
                        viewModel.updateStep(
                                2,
                                StepStatus.COMPLETED,
                                viewModel.context.getString(R.string.completed)
                        )
                        viewModel.updateStep(
                                3,
                                StepStatus.RUNNING,
                                viewModel.context.getString(R.string.waiting_response)
                        )
                        // Reached only after the normal-exit marker, so waiting starts after the
                        // starter process has ended.
                        viewModel.waitForService()
                    }
                }
            }
        }
    }
}
