/*
 * Holds fixed dp values in one shared object that screens, cards, dialogs, selectors and icon rows
 * can read for their margins, gaps and sizes.
 */
package roro.stellar.manager.ui.theme

import androidx.compose.ui.unit.dp

/**
 * Spacing and size tokens for consistent UI margins/paddings.
 */
object AppSpacing {
    val topBarContentSpacing = 16.dp
    val screenHorizontalPadding = 16.dp
    val screenBottomPadding = 16.dp

    val itemSpacing = 16.dp
    val cardSpacing = 12.dp

    val dialogPadding = 24.dp
    val dialogContentSpacing = 12.dp
    val dialogButtonSpacing = 8.dp

    val selectorPadding = 6.dp
    val selectorItemSpacing = 4.dp
    val selectorItemHeight = 40.dp
    val selectorItemHeightSmall = 36.dp

    val sectionSpacing = 16.dp
    val cardPadding = 16.dp

    /**
     * A 22 dp icon centred in this 40 dp container leaves (40 - 22) / 2 = 9 dp on each side.
     */
    val iconContainerSize = 40.dp
    val iconSize = 22.dp
    val titleSubtitleSpacing = 4.dp
    val iconTextSpacing = 12.dp
}
