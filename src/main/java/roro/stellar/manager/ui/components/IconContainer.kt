package roro.stellar.manager.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.Dp
import roro.stellar.manager.ui.theme.AppShape
import roro.stellar.manager.ui.theme.AppSpacing

/**
 * 圖標容器組件
 *
 * 帶圓角背景的圖標容器，自動處理顏色和大小。
 *
 * ## 特點
 * - 統一容器大小 (iconContainerSize)
 * - 統一圖標大小 (iconSize)
 * - 統一圓角形狀 (iconSmall)
 * - 默認使用M3標準顏色
 * - 支援自訂顏色和形狀
 *
 * ## 使用方式
 *
 * ### 基礎用法（使用默認顏色和形狀）
 * ```kotlin
 * IconContainer(
 *     icon = Icons.Default.Settings
 * )
 * ```
 *
 * ### 自訂顏色
 * ```kotlin
 * IconContainer(
 *     icon = Icons.Default.Settings,
 *     containerColor = MaterialTheme.colorScheme.error,
 *     iconColor = MaterialTheme.colorScheme.onError
 * )
 * ```
 *
 * @param icon 圖標向量
 * @param modifier Modifier 用於自定義 Composable
 * @param containerColor 容器背景顏色，默認 primaryContainer
 * @param iconColor 圖標顏色，默認 primary
 * @param shape 容器形狀，默認 iconSmall
 */
@Composable
fun IconContainer(
    icon: ImageVector,
    modifier: Modifier = Modifier,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    iconColor: Color = MaterialTheme.colorScheme.primary,
    shape: Shape = AppShape.shapes.iconSmall,
) {
    // Passes iconContainerSize explicitly, so this wrapper always gets the standard box size. The
    // icon is drawn at iconSize inside it, leaving the rest as background around the glyph.
    IconContainerBase(
        modifier = modifier,
        containerSize = AppSpacing.iconContainerSize,
        containerColor = containerColor,
        shape = shape,
        content = {
            Icon(
                imageVector = icon,
                contentDescription = null, // 裝飾性圖標
                modifier = Modifier.size(AppSpacing.iconSize),
                tint = iconColor,
            )
        },
    )
}

/**
 * 圖標容器基礎組件
 *
 * 提供統一的大小、背景色和形狀
 *
 * @param modifier Modifier 用於自定義 Composable
 * @param containerSize 容器大小，默認 iconContainerSize
 * @param containerColor 容器背景顏色
 * @param shape 容器形狀，默認 iconSmall
 * @param content 容器內容（通常是 Icon）
 */
@Composable
private fun IconContainerBase(
    modifier: Modifier = Modifier,
    containerSize: Dp = AppSpacing.iconContainerSize,
    containerColor: Color = MaterialTheme.colorScheme.primaryContainer,
    shape: Shape = AppShape.shapes.iconSmall,
    content: @Composable () -> Unit,
) {
    // Modifier order matters here. The caller's modifier comes first, so its padding sits outside
    // the coloured box. clip must precede background, otherwise the background fills the square
    // corners outside the shape.
    Box(
        modifier =
            modifier
                .size(containerSize)
                .clip(shape)
                .background(containerColor),
        contentAlignment = Alignment.Center,
    ) {
        // The content is centred, and anything larger than containerSize is cut off by the clip.
        content()
    }
}
