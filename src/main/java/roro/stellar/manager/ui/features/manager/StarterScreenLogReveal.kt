/*
 * Times a log reveal after the step rows: it waits, sets the shared log visibility flag, pauses,
 * then animates scrolling to the bottom.
 */
package roro.stellar.manager.ui.features.manager

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ScrollState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay

internal suspend fun starterScreenLogReveal(scrollState: ScrollState, steps: State<List<StepData>>, logVisible: MutableState<Boolean>) {
    // Rows appear 100 ms apart, so five steps wait 500 ms plus a 200 ms margin, 700 ms in total.
    val rowsStaggerMs = steps.value.size * 100L
    delay((rowsStaggerMs + 200L).milliseconds)
    logVisible.value = true
    delay(300.milliseconds)
    scrollState.animateScrollTo(
        scrollState.maxValue,
        animationSpec = tween(500, easing = FastOutSlowInEasing),
    )
}
