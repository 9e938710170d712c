package roro.stellar.manager.ui.navigation.components

/**
 * 导航状态数据类
 */
data class NavigationState(
    val selectedItem: Int,
    val onItemSelected: (Int) -> Unit
)
