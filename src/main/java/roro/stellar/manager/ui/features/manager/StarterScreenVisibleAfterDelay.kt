/*
 * Shows a row after its index times 100 ms, so row 3 appears after 300 ms and row 0 at once.
 */
package roro.stellar.manager.ui.features.manager

import androidx.compose.runtime.MutableState
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

internal suspend fun starterScreenVisibleAfterDelay(rowIndex: Int, visible: MutableState<Boolean>) {
    delay((rowIndex * 100L).milliseconds)
    visible.value = true
}
