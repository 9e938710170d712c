/*
 * Pops the back stack only when an earlier entry exists, so the root page stays in place.
 */
package roro.stellar.manager.ui.navigation

import androidx.navigation.NavController

/**
 * 安全的返回栈弹出扩展函数
 *
 * @return true 如果成功弹出，false 如果已经在根页面
 */
fun NavController.safePopBackStack(): Boolean =
    if (previousBackStackEntry != null) {
        popBackStack()
    } else {
        false
    }
