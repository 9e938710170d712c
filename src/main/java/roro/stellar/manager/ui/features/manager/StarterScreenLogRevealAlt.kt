/*
 * Runs the same sequence: it waits out the row stagger, shows the log, pauses 300 ms, then scrolls
 * smoothly to the end over 500 ms.
 */
package roro.stellar.manager.ui.features.manager

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

private suspend fun starterScreenLogRevealAlt(scrollState: ScrollState, steps: State<List<StepData>>, logVisible: MutableState<Boolean>) {
    val rowsStaggerMs = steps.value.size * 100L
    // Wait until every step row has been revealed before showing the log.
    delay((rowsStaggerMs + 200L).milliseconds)
    logVisible.value = true
    delay(300.milliseconds)
    // The step list is read once at the start, so three steps wait a fixed 300 ms plus 200 ms,
    // even if the list changes later.
    scrollState.animateScrollTo(
        scrollState.maxValue,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
    )
}
