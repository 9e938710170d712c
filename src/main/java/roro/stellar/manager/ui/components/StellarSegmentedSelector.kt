/*
 * Draws a row of equal-width segments with a highlight that slides behind the selected one, as a
 * Compose selector for any item type. The caller owns the selection: a tap only reports the item
 * through the callback, and the highlight moves only when a new selectedItem is passed back in. A
 * hidden row measures the inner width first, then the indicator position is computed from that
 * width, and the label row is laid on top last.
 */
package roro.stellar.manager.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt
import roro.stellar.manager.ui.theme.AppShape
import roro.stellar.manager.ui.theme.AppSpacing

@Composable
fun <T> StellarSegmentedSelector(
        items: List<T>,
        selectedItem: T,
        onItemSelected: (T) -> Unit,
        itemLabel: (T) -> String,
        modifier: Modifier = Modifier,
        itemEnabled: (T) -> Boolean = { true },
        itemHeight: Dp = AppSpacing.selectorItemHeight
) {
    val density = LocalDensity.current
    val itemCount = items.size
    // Items must be non-empty, because with lastIndex of -1 the coerceIn call throws. A
    // selectedItem not found in the list gives -1, which is coerced to 0, so the first segment is
    // highlighted.
    val selectedIndex = items.indexOf(selectedItem).coerceIn(0, items.lastIndex)
    // Taken from selectedItem itself rather than the coerced index, so the indicator shows
    // disabled colors whenever the caller's selection is disabled.
    val selectedEnabled = itemEnabled(selectedItem)
    // Stays 0 until the measuring row has been laid out, so the first frame draws no indicator.
    var availableWidth by remember { mutableIntStateOf(0) }
    val itemSpacing = AppSpacing.selectorItemSpacing
    val spacingPx = with(density) { itemSpacing.toPx() }
    // Animates the index as a float over 300 ms, so the indicator slides through the positions in
    // between instead of jumping.
    val selectedIndexFloat by
            animateFloatAsState(
                    targetValue = selectedIndex.toFloat(),
                    animationSpec = tween(300),
                    label = "selector_index"
            )

    Box(
            modifier =
                    modifier
                            .fillMaxWidth()
                            .background(
                                    MaterialTheme.colorScheme.surface,
                                    AppShape.shapes.cardMedium
                            )
                            .padding(AppSpacing.selectorPadding),
            contentAlignment = Alignment.TopStart
    ) {
        // 测量行（隐形），用于获取正确的宽度
        Row(
                modifier =
                        Modifier.fillMaxWidth().onSizeChanged { size -> availableWidth = size.width },
                horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                verticalAlignment = Alignment.Top
        ) {
            // The weighted empty spacers use the same spacing as the label row, so the measured
            // width matches the width the labels share.
            repeat(itemCount) { Spacer(Modifier.weight(1f).height(itemHeight)) }
        }

        // 绘制平滑滑动的指示器
        if (availableWidth > 0) {
            // For example, with a width of 300 px, 8 px spacing and 3 items, the item width is
            // (300 - 16) / 3 ≈ 94.67 px.
            val itemWidth = (availableWidth - spacingPx * (itemCount - 1)) / itemCount.toFloat()
            // With those numbers, index 2 gives 2 × 102.67 ≈ 205.33 px, which the offset rounds to
            // 205.
            val indicatorOffset = selectedIndexFloat * (itemWidth + spacingPx)

            val indicatorWidth = with(density) { itemWidth.toDp() }
            // Drawn before the label row because Box stacks its children in order, so the labels
            // paint over the highlight.
            Box(
                    modifier =
                            Modifier.offset { IntOffset(indicatorOffset.roundToInt(), 0) }
                                    .width(indicatorWidth)
                                    .height(itemHeight)
                                    .background(
                                            if (selectedEnabled) MaterialTheme.colorScheme.primary
                                            else MaterialTheme.colorScheme.surfaceVariant,
                                            AppShape.shapes.iconSmall
                                    )
            )
        }

        // 绘制标签
        Row(
                modifier = Modifier.fillMaxWidth().height(itemHeight),
                horizontalArrangement = Arrangement.spacedBy(itemSpacing),
                verticalAlignment = Alignment.Top
        ) {
            items.forEachIndexed { index, item ->
                val isSelected = selectedIndex == index
                val enabled = itemEnabled(item)
                // Passed together with a null indication, so a tap shows no ripple and the sliding
                // indicator is the only feedback.
                val interactionSource = remember { MutableInteractionSource() }
                Box(
                        modifier =
                                Modifier.weight(1f).fillMaxHeight().clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    enabled = enabled,
                                    onClick = { onItemSelected(item) }
                                ),
                        contentAlignment = Alignment.Center
                ) {
                    Text(
                            text = itemLabel(item),
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                            color =
                                    when {
                                        // onPrimary contrasts with the primary indicator behind a
                                        // selected, enabled label.
                                        isSelected && enabled -> MaterialTheme.colorScheme.onPrimary
                                        // A selected but disabled label sits on the surfaceVariant
                                        // indicator, so it uses onSurfaceVariant.
                                        isSelected -> MaterialTheme.colorScheme.onSurfaceVariant
                                        // Unselected labels sit on the surface background; those
                                        // that are disabled fall through to the faded color at 55%
                                        // alpha.
                                        enabled -> MaterialTheme.colorScheme.onSurface
                                        else ->
                                                MaterialTheme.colorScheme.onSurfaceVariant.copy(
                                                        alpha = 0.55f
                                                )
                                    }
                    )
                }
            }
        }
    }
}
